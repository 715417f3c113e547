/*
 * Fetches all dangers within a radius of a point by calling the Parse cloud function
 * dangers_request repeatedly, in pages of 1000. Shared parameters (position, scaled radius, user
 * uuid) are built once. Each page adds skip, count and api_version, plus an optional uuid whose
 * dangers are excluded. Pages are requested one at a time from the previous page's callback and
 * collected into one list. The handler gets that list after a short or empty page, or null after
 * any error.
 */
package com.draberel.antiradarbasemodule.logic.database.online_db;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OnlineDatabaseQuery {

    private static final int PORTION_SIZE = 1000;

    public interface OnOnlineDatabaseQueryHandler {
        void onOnlineDatabaseQueryResult(List<Danger> dangers);
    }

    private interface OnRequestPortion {
        void completion(ParseException e);
    }

    private String exceptUUID;
    private HashMap<String, Object> defaultParams;


    public OnlineDatabaseQuery(Coord coord, double radius) {
        defaultParams = new HashMap<>();
        defaultParams.put("lat", coord.getLatitude());
        defaultParams.put("lon", coord.getLongitude());
        // The radius is sent divided by 1000; for example, 5000 goes out as 5.0.
        defaultParams.put("radius", radius / 1000.0);
        defaultParams.put("uuid", Account.getInstance().getUuid());
    }

    public String getExceptUUID() {
        return exceptUUID;
    }

    public void setExceptUUID(String exceptUUID) {
        this.exceptUUID = exceptUUID;
    }

    public void perform(final OnOnlineDatabaseQueryHandler handler) {
        // Without a handler there is nowhere to deliver the results, so no request is made.
        if (handler == null) {
            return;
        }

        final ArrayList<Danger> dangers = new ArrayList<>();

        requestPortion(0, dangers, new OnRequestPortion() {
            @Override
            public void completion(ParseException e) {
                handler.onOnlineDatabaseQueryResult(e == null ? dangers : null);
            }
        });
    }

    private void requestPortion(final int skip, final ArrayList<Danger> dangers, final OnRequestPortion onRequestPortion) {
        // Copies the shared parameters, so the per-page keys never end up in defaultParams.
        final HashMap<String, Object> map = new HashMap<>(defaultParams);
        map.put("skip", skip);
        map.put("count", PORTION_SIZE);
        map.put("api_version", 7);

        // Increments a counter on the system singleton and logs its previous value.
        LogWriter.log("danger_request count: " + AntiRadarSystem.getInstance().dangerRequestCounter++);

        // A null or empty exclusion uuid is not sent at all.
        if ((exceptUUID != null) && (exceptUUID.length() > 0)) {
            map.put("exceptUUID", exceptUUID);
        }

        LogWriter.log("Parse: dangers_request start");

        ParseCloud.callFunctionInBackground("dangers_request", map, new FunctionCallback<List<ParseObject>>() {
            @Override
            public void done(List<ParseObject> object, ParseException e) {
                // A non-empty page also resets the system's request interval and session block
                // flag. An empty page with no error goes to the else branch and completes
                // successfully with the dangers gathered so far; a total of exactly 2000 therefore
                // needs a third, empty request.
                if (e == null && object.size() > 0) {
                    AntiRadarSystem.getInstance().setDefaultRequestSendInterval();
                    AntiRadarSystem.getInstance().setNotRequestAgainOnThisSession(false);

                    for (ParseObject obj : object) {
                        Danger danger = Danger.dangerFromParseObject(obj);

                        // Objects that fail to convert are dropped, but the page-size check below
                        // still uses the raw count.
                        if (danger != null) {
                            dangers.add(danger);
                        }
                    }

                    // Exactly 1000 objects means more may follow: pages of 1000, 1000 and 340 use
                    // skips 0, 1000 and 2000 and yield up to 2340 dangers.
                    if (object.size() == PORTION_SIZE) {
                        requestPortion(skip + PORTION_SIZE, dangers, onRequestPortion);
                    }
                    else {
                        LogWriter.log("Parse: dangers_request end");
                        onRequestPortion.completion(null);
                    }
                }
                else {
                    if (e != null) {
                        LogWriter.log("Parse: dangers_request error: " + e.getMessage() + " " + e.getCause());
                    }

                    // These system checks also run when e is null after an empty page.
                    AntiRadarSystem.getInstance().checkIsServerBusy(e);
                    AntiRadarSystem.getInstance().checkInvalidSessionToken(e);

                    onRequestPortion.completion(e);
                }
            }
        });
    }
}
