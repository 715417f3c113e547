/*
 * Holds two tuning values for the online database, a load-area radius and an update interval, in
 * fields that start at built-in defaults. The constructor first restores the last values saved in
 * private SharedPreferences and then asks Parse Config for fresh ones in the background. A
 * successful fetch overwrites both fields and writes them back to preferences, so the next launch
 * starts from them. Until a fetch succeeds, the getters return the stored or default values.
 */
package com.draberel.antiradarbasemodule.logic.database.online_db;

import android.content.Context;
import android.content.SharedPreferences;

import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

public class RemoteSettings {
    /**
     * Defaults used when neither preferences nor the remote config supply a value.
     */
    private static final double  LOAD_AREA_RADIUS = 5000.0;
    private static final long UPDATE_INTERVAL = 1800;

    private static final String PREFS_NAME = "RemoteSettings";
    /**
     * The same key names are used both in Parse Config and in SharedPreferences.
     */
    private static final String LOAD_AREA_RADIUS_KEY = "LoadAreaRadius";
    private static final String UPDATE_INTERVAL_KEY = "OnlineDatabaseUpdateInterval";

    //------------------------------------------------------------------------------------

    private Context context = null;

    private double onlineDatabaseLoadAreaRadius = LOAD_AREA_RADIUS;
    private long onlineDatabaseUpdateInterval = UPDATE_INTERVAL;

    //--------------------------------------------------------------------------------------

    public RemoteSettings(Context context) {
        this.context = context;
        // Reading local values before fetching means the getters already return the cached values
        // while the background request is pending.
        loadLocal();
        fetch();
    }

    //--------------------------------------------------------------------------------------

    public void fetch() {
        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig config, ParseException e) {
                // On any error both fields keep their current values and nothing is saved.
                if (e == null) {
                    onlineDatabaseLoadAreaRadius = config.getDouble(LOAD_AREA_RADIUS_KEY, LOAD_AREA_RADIUS);
                    onlineDatabaseUpdateInterval = config.getLong(UPDATE_INTERVAL_KEY, UPDATE_INTERVAL);

                    saveLocal();
                }
            }
        });
    }

    //--------------------------------------------------------------------------------------

    public double getOnlineDatabaseLoadAreaRadius() {
        return onlineDatabaseLoadAreaRadius;
    }

    public long getOnlineDatabaseUpdateInterval() {
        return onlineDatabaseUpdateInterval;
    }

    //--------------------------------------------------------------------------------------

    private void loadLocal() {
        if (this.context != null) {
            SharedPreferences prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // The radius is stored as text, so it is read as a string and parsed; a stored value
            // that is not a valid double would make parseDouble throw NumberFormatException.
            String s = prefs.getString(LOAD_AREA_RADIUS_KEY, Double.toString(LOAD_AREA_RADIUS));
            onlineDatabaseLoadAreaRadius = Double.parseDouble(s);

            onlineDatabaseUpdateInterval = prefs.getLong(UPDATE_INTERVAL_KEY, UPDATE_INTERVAL);
        }
    }

    private void saveLocal() {
        if (this.context != null) {
            SharedPreferences settings = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putString(LOAD_AREA_RADIUS_KEY, Double.toString(onlineDatabaseLoadAreaRadius));
            editor.putLong(UPDATE_INTERVAL_KEY, onlineDatabaseUpdateInterval);

            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }

}
