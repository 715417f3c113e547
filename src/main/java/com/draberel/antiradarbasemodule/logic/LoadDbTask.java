/*
 * Background task that loads the radar database and starts location tracking, then reports on the
 * UI thread through a Callback. doInBackground picks a path from the online-mode setting and the
 * current connection. Online, it triggers the user-dangers reload and the local binary load while
 * starting location at once. Offline, it starts location only after the local database is loaded.
 */
package com.draberel.antiradarbasemodule.logic;

import android.os.AsyncTask;

import com.draberel.antiradarbasemodule.logic.common.AppState;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.database.DBManager;
import com.draberel.antiradarbasemodule.logic.database.OnUpdateCompletion;

public class LoadDbTask extends AsyncTask<Void, Void, Void> {

    /**
     * Outcome handed to the callback; false when the system is not initiated or a step throws.
     */
    private boolean success;
    private Callback mCallback;

    public interface Callback {
        void onComplete(boolean success);
    }

    public LoadDbTask(Callback listener) {
        mCallback = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Without an initiated system nothing is loaded and the callback gets false.
            if (!AntiRadarSystem.getInstance().isInitiated()) {
                success = false;
                return null;
            }

            boolean onlineDbMode = false;

            // Online mode needs both the setting and a live connection; with the setting on but no
            // connection the offline branch runs.
            if (AntiRadarSystem.getInstance().getSettings().isDbModeOnline()) {
                if (AntiRadarSystem.getInstance().isOnline()) {
                    onlineDbMode = true;
                }
            }

            DBManager dbManager = AntiRadarSystem.getInstance().getDbManager();

            if (onlineDbMode) {

                // user dangers load
                if (!AntiRadarSystem.getInstance().isUserDangersLoaded()) {
                    LogWriter.log("LoadDbTask.dbManager.getUserDangersDatabase().load");
                    // The loaded flag is set in the completion regardless of its success value, so
                    // later runs skip this reload either way.
                    dbManager.getUserDangersDatabase().reloadBase(new OnUpdateCompletion() {

                        @Override
                        public void onCompletion(boolean success, String message) {
                            AntiRadarSystem.getInstance().setUserDangersLoaded(true);
                        }
                    });
                }

                // In online mode location starts right away, without waiting for the local
                // database load below.
                AntiRadarSystem.getInstance().startLocationManager(null);

                if (!dbManager.getServerBinaryDatabase().isLoaded()) {
                    LogWriter.log("LoadDbTask.AntiRadarSystem.getInstance().loadLocalDB");
                    AntiRadarSystem.getInstance().loadLocalDB(new OnUpdateCompletion() {
                        @Override
                        public void onCompletion(boolean success, String message) {

                        }
                    });
                }

            } else {

                if (!dbManager.getServerBinaryDatabase().isLoaded()) {

                    // The state switches to DbLoading only when a load is actually started.
                    AntiRadarSystem.getInstance().getAppState().setState(AppState.State.DbLoading);



                    LogWriter.log("LoadDbTask.AntiRadarSystem.getInstance().loadLocalDB");
                    AntiRadarSystem.getInstance().loadLocalDB(new OnUpdateCompletion() {
                        @Override
                        public void onCompletion(boolean success, String message) {
                            // Offline, location tracking waits until the local load completes.
                            AntiRadarSystem.getInstance().startLocationManager(null);
                        }
                    });
                } else if (dbManager.getServerBinaryDatabase().isLoaded()) {
                    AntiRadarSystem.getInstance().startLocationManager(null);
                }
            }
            // True means the steps above were issued without an exception; the asynchronous load
            // results do not change it.
            success = true;
        } catch (Exception exc) {
            LogWriter.logException(exc);
            success = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (mCallback != null) {
            mCallback.onComplete(success);
        }
    }
}
