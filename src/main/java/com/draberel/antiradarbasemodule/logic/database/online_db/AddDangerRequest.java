/*
 * Saves a danger to the Parse backend by passing the given handler straight to the danger's own
 * background save.
 */
package com.draberel.antiradarbasemodule.logic.database.online_db;

import com.draberel.antiradarbasemodule.logic.danger.Danger;

public class AddDangerRequest {
    public static void addDangerRequest(Danger danger, ParseActionHandler handler) {
        danger.saveInBackground(handler);
    }
}
