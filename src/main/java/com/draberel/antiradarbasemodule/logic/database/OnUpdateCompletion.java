/*
 * Reports whether an update succeeded, with an optional failure description.
 */
package com.draberel.antiradarbasemodule.logic.database;

public interface OnUpdateCompletion {
    void onCompletion(boolean success, String description);
}
