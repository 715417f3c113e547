/*
 * Loads all dangers whose object ids are in a given list, skipping those flagged deleted and
 * ordering newest first, by driving a DangersQuery page by page. load restarts paging from
 * scratch. Each successful portion callback then calls loadNextPortion, so pages are requested
 * strictly one after another. The stored completion receives true once the wrapped query reports
 * everything loaded, or false at the first failed page.
 */
package com.draberel.antiradarbasemodule.logic.database.online_db;

import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class DangersQueryWithIdList {

    private DangersQuery dangersQuery;
    private boolean loading;
    private OnCompletion completion;

    public DangersQueryWithIdList(final List<String> idList) {
        dangersQuery = new DangersQuery();
        // The filter is reapplied to every page's query, so paging runs over one filtered, ordered
        // result set.
        dangersQuery.setQueryModificationHandler(new DangersQuery.QueryModificationHandler() {
            @Override
            public void modifyQuery(ParseQuery<ParseObject> query) {
                query.whereContainedIn("objectId", idList);
                query.whereNotEqualTo("deleted", true);
                query.orderByDescending("createdAt");
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public List<Danger> getDangers() {
        return dangersQuery.getObjects();
    }

    public void load(OnCompletion completion) {
        this.completion = completion;
        loading = true;

        dangersQuery.reload(new DangersQuery.PortionLoadedHandler() {
            @Override
            public void onDangersQueryPortionLoaded(DangersQuery query, boolean error) {
                if (error) {
                    sendLoadDidEndEvent(false);
                }
                else {
                    loadNextPortion();
                }
            }
        });
    }

    /**
     * Called again from each page's success callback; the chain ends when the wrapped query has
     * marked allLoaded.
     */
    private void loadNextPortion() {
        if (dangersQuery.isAllLoaded()) {
            sendLoadDidEndEvent(true);
            return;
        }

        dangersQuery.loadNextPortion(new DangersQuery.PortionLoadedHandler() {
            @Override
            public void onDangersQueryPortionLoaded(DangersQuery query, boolean error) {
                if (error) {
                    sendLoadDidEndEvent(false);
                }
                else {
                    loadNextPortion();
                }
            }
        });
    }

    /**
     * Clears the loading flag before notifying, so a completion handler that reads isLoading sees
     * the load as finished.
     */
    private void sendLoadDidEndEvent(boolean success) {
        loading = false;

        if (completion != null) {
            completion.onCompletion(success);
        }
    }
}
