/*
 * Loads trips through the trip manager on an AsyncTask thread and passes whether it finished
 * without an exception to an optional Callback on the UI thread.
 */
package com.draberel.antiradarbasemodule.logic;

import android.os.AsyncTask;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;

public class LoadTripsTask extends AsyncTask<Void, Void, Void> {

    private boolean success;
    private Callback mCallback;

    public interface Callback {
        void onComplete(boolean success);
    }

    public LoadTripsTask(Callback listener) {
        mCallback = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Any exception is logged and turned into a false result.
            AntiRadarSystem.getInstance().getTripManager().loadTrips();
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
        // With a null callback the outcome is dropped.
        if (mCallback != null) {
            mCallback.onComplete(success);
        }
    }
}
