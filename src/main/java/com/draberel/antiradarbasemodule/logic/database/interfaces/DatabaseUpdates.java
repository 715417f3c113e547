/*
 * Declares update handling for a danger database: flags for whether an update is needed or
 * available, a check that reports back without data, and the update itself.
 */
package com.draberel.antiradarbasemodule.logic.database.interfaces;

import com.draberel.antiradarbasemodule.logic.database.OnUpdateCompletion;

public interface DatabaseUpdates {

    interface DefaultCompletion {
        void onCompletion();
    }


    boolean isUpdateNeeded();
    boolean hasUpdates();

    void checkUpdates(DefaultCompletion handler);
    void update(OnUpdateCompletion handler);
}
