/*
 * Looks up a single UserInfo record on Parse by uuid. The query is built once in the constructor;
 * load runs it in the background, keeps the result and passes it to the optional handler, and
 * cancel stops the pending request. isLoaded and getUserObject reflect the last completed load.
 */
package com.draberel.antiradarbasemodule.logic.database.online_db;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class UserInfoQuery {

    public interface Handler {
        void onCompletion(ParseObject userObject, ParseException e);
    }

    //--------------------------------------------------------------------------------------

    private ParseQuery<ParseObject> query;

    //--------------------------------------------------------------------------------------

    private ParseObject userObject;

    //--------------------------------------------------------------------------------------

    public UserInfoQuery(String uuid) {
        createQuery(uuid);
    }

    //--------------------------------------------------------------------------------------

    public void load(final Handler handler) {
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, com.parse.ParseException e) {
                // Only an exact single match counts; zero or several rows leave userObject null,
                // and in that case the handler receives null together with a null exception.
                if (e == null && objects.size() == 1) {
                    userObject = objects.get(0);
                } else {
                    userObject = null;
                }

                if (handler != null)
                    handler.onCompletion(userObject, e);
            }
        });
    }

    public void cancel() {
        query.cancel();
    }

    //--------------------------------------------------------------------------------------

    public boolean isLoaded() {
        // Also false before any load completes and after a failed one.
        return  userObject != null;
    }

    public ParseObject getUserObject() {
        return userObject;
    }

    //--------------------------------------------------------------------------------------

    private void createQuery(String uuid) {
        query = ParseQuery.getQuery("UserInfo");
        query.whereEqualTo("uuid", uuid);
    }
}
