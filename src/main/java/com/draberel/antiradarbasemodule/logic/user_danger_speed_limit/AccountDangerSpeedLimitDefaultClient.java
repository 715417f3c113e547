/*
 * Implements the client on the Parse SDK, sending the current account's uuid with each call. A
 * save calls a cloud function. A fetch queries stored corrections and turns them into a map of
 * danger identifier to value. Both calls first check a session-wide skip flag in AntiRadarSystem,
 * and both feed any server error back to it through checkNotRequestAgainOnCurrentSession, which
 * may set that flag for later calls.
 */
package com.draberel.antiradarbasemodule.logic.user_danger_speed_limit;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.HashMap;
import java.util.List;

public class AccountDangerSpeedLimitDefaultClient implements AccountDangerSpeedLimitClient {

    public void saveRecord(AccountDangerSpeedLimitRecord record, String dangerIdentifier,
                           final SaveHandler handler) {
        String uuid = Account.getInstance().getUuid();

        HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("dangerId", dangerIdentifier);
        params.put("actualDate", record.getActualDate());
        params.put("value", record.getValue());

        // Parameters are built first, but nothing is sent while the session is flagged to skip
        // requests. In that case the handler gets a synthetic error.
        if (AntiRadarSystem.getInstance().isNotRequestAgainOnThisSession()) {
            if (handler != null) {
                handler.onHandle(null, new ParseException(0, "NotRequestAgainOnThisSession"));
            }
            return;
        }

        // The cloud function's result is cast to Integer and passed on with the error; the manager
        // takes a null value as failure and stops its upload chain.
        ParseCloud.callFunctionInBackground("save_user_danger_speed_limit", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                AntiRadarSystem.getInstance().checkNotRequestAgainOnCurrentSession(e);
                if (handler != null) {
                    handler.onHandle((Integer)o, e);
                }
            }
        });
    }

    public void getValuesWithHandler(final GetValuesHandler handler) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserDangerSpeedLimitCorrection");
        // At most 1000 rows come back, so corrections beyond that many for one account do not
        // reach the map.
        query.setLimit(1000);
        query.whereEqualTo("uuid", Account.getInstance().getUuid());

        // Like saveRecord, this path reports the skip to the handler with a synthetic error, so
        // a caller waiting on the result still gets a reply.
        if (AntiRadarSystem.getInstance().isNotRequestAgainOnThisSession()) {
            if (handler != null) {
                handler.onHandle(null, new ParseException(0, "NotRequestAgainOnThisSession"));
            }
            return;
        }

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                AntiRadarSystem.getInstance().checkNotRequestAgainOnCurrentSession(e);
                // A non-null list counts as success and the handler gets a null error; only a null
                // list forwards the exception.
                if (list != null) {
                    HashMap<String, Integer> valueDictionary = new HashMap<>();
                    // If two rows share a dangerId, the later one in the list overwrites the
                    // earlier one.
                    for (ParseObject object : list) {
                        valueDictionary.put(object.getString("dangerId"), object.getInt("value"));
                    }
                    if (handler != null) {
                        handler.onHandle(valueDictionary, null);
                    }
                } else {
                    if (handler != null) {
                        handler.onHandle(null, e);
                    }
                }
            }
        });
    }
}
