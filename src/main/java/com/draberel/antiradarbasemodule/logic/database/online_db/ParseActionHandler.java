/*
 * Callback that receives the ParseException, if any, from a backend action.
 */
package com.draberel.antiradarbasemodule.logic.database.online_db;

import com.parse.ParseException;

public interface ParseActionHandler {
    void onParseAction(ParseException e);
}
