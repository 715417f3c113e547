/*
 * Sends the current account's like votes on dangers to Parse cloud functions and loads them back,
 * serving as the remote side of a SynchronizationClient. Each of the three operations first reads
 * the account uuid from the Account singleton and checks the AntiRadarSystem session flag. When
 * that flag is set, it reports failure to the handler at once with a code-0 ParseException and
 * makes no network call. Otherwise the request runs in the background, and its callback passes any
 * error to checkNotRequestAgainOnCurrentSession before calling the handler. Handlers may be null
 * in every path.
 */
package com.draberel.antiradarbasemodule.logic.voting_manager.likes;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.synchronization.SynchronizationClient;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class LikeSynchronizationClient implements SynchronizationClient {
    @Override
    public void updateObject(Serializable object, String identifier, SynchronizationHandler handler) {
        String uuid = Account.getInstance().getUuid();
        // The object must be a Boolean; any other Serializable throws ClassCastException here,
        // before any request is made or the handler is called.
        Boolean value = (Boolean)object;

        // The identifier is sent as the danger id; uuid, dangerId and value are the parameter
        // names the update_like function receives.
        HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("dangerId", identifier);
        params.put("value", value);

        // The params are already built, but nothing leaves the device; the handler is called
        // synchronously on the caller's thread with success false.
        if (AntiRadarSystem.getInstance().isNotRequestAgainOnThisSession()) {
            if (handler != null) {
                handler.onHandle(false, new ParseException(0, "NotRequestAgainOnThisSession"));
            }
            return;
        }

        ParseCloud.callFunctionInBackground("update_like", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                // This runs on every completion, including success where e is null, and always
                // before the handler sees the outcome.
                AntiRadarSystem.getInstance().checkNotRequestAgainOnCurrentSession(e);
                if (handler != null) {
                    // Success means only that no error came back; the cloud function's result
                    // object is ignored.
                    handler.onHandle(e == null, e);
                }
            }
        });
    }

    @Override
    public void removeObjectForIdentifier(String identifier, SynchronizationHandler handler) {
        String uuid = Account.getInstance().getUuid();

        HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        // Removal sends no value, only the uuid and danger id that identify the record.
        params.put("dangerId", identifier);

        if (AntiRadarSystem.getInstance().isNotRequestAgainOnThisSession()) {
            if (handler != null) {
                handler.onHandle(false, new ParseException(0, "NotRequestAgainOnThisSession"));
            }
            return;
        }
        ParseCloud.callFunctionInBackground("remove_like", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                AntiRadarSystem.getInstance().checkNotRequestAgainOnCurrentSession(e);
                if (handler != null) {
                    handler.onHandle(e == null, e);
                }
            }
        });
    }

    @Override
    public void loadObjectsWithHandler(SynchronizationLoadHandler handler) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("LikeRecord");
        // At most 1000 records of this account are fetched; a larger set is cut to the first 1000
        // the query returns.
        query.setLimit(1000);
        query.whereEqualTo("uuid", Account.getInstance().getUuid());

        if (AntiRadarSystem.getInstance().isNotRequestAgainOnThisSession()) {
            if (handler != null) {
                handler.onHandle(null, new ParseException(0, "NotRequestAgainOnThisSession"));
            }
            return;
        }
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> results, ParseException e) {
                AntiRadarSystem.getInstance().checkNotRequestAgainOnCurrentSession(e);
                // The branch is chosen by whether results exist, not by e, so a non-null list is
                // reported as success with a null error.
                if (results != null) {
                    HashMap<String, Serializable> objects = new HashMap<>();
                    for (ParseObject item : results) {
                        String dangerId = item.getString("dangerId");
                        Boolean likeValue = item.getBoolean("value");
                        // The map is keyed by danger id, so if two records share a dangerId, the
                        // later one in the list overwrites the earlier.
                        objects.put(dangerId, likeValue);
                    }
                    if (handler != null) {
                        handler.onHandle(objects, null);
                    }
                } else {
                    if (handler != null) {
                        // With no results, the handler gets a null map together with whatever
                        // error the query produced.
                        handler.onHandle(null, e);
                    }
                }
            }
        });
    }
}
