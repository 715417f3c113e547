/*
 * Sends a vote on a danger to the Parse cloud function "vote", after checking the danger
 * identifier and a session-wide flag on the system singleton that blocks further requests. A
 * non-null handler gets exactly one call on every path. It receives null for an invalid
 * identifier, a synthetic ParseException when requests are blocked, or otherwise the cloud call's
 * exception, which is null on success.
 */
package com.draberel.antiradarbasemodule.logic.database.online_db;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.Date;
import java.util.HashMap;

public class DangerVoteRequest {

    public interface OnlineDatabaseVoteRequestHandler {
        void onlineDatabaseVoteRequestHandlerCompletion(Object result);
    }

    public enum VoteType {
        Down, Up
    }

    public static void voteRequestForDanger(String dangerIdentifier,
                                            Date date,
                                            VoteType type,
                                            boolean recordOnly,
                                            OnlineDatabaseVoteRequestHandler handler) {
        // Invalid identifiers never reach the network; the handler gets null here, the same value
        // a successful call reports.
        if (!Danger.isValidDangerObjectIdentifier(dangerIdentifier)) {
            if (handler != null) {
                handler.onlineDatabaseVoteRequestHandlerCompletion(null);
            }
            return;
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("dangerid", dangerIdentifier);

        // Down is sent as 0 and Up as 1; the date goes out as epoch milliseconds.
        int vote = (type == VoteType.Down) ? 0 : 1;
        map.put("vote", vote);
        map.put("vote_date", date.getTime());
        map.put("recordOnly", recordOnly);
        String uuid = Account.getInstance().getUuid();
        map.put("uuid", uuid);
        map.put("api_version", 7);

        // When requests are blocked for this session, nothing is sent and the handler receives a
        // ParseException with code 0.
        if (AntiRadarSystem.getInstance().isNotRequestAgainOnThisSession()) {
            if (handler != null) {
                handler.onlineDatabaseVoteRequestHandlerCompletion(new ParseException(0, "NotRequestAgainOnThisSession"));
            }
            return;
        }

        ParseCloud.callFunctionInBackground("vote", map, new FunctionCallback<Object>() {
            @Override
            public void done(Object response, ParseException e) {
                // Lets the system update its session block flag from this call's outcome before
                // the handler runs.
                AntiRadarSystem.getInstance().checkNotRequestAgainOnCurrentSession(e);

                if (handler != null) {
                    handler.onlineDatabaseVoteRequestHandlerCompletion(e);
                }
            }
        });
    }
}
