/*
 * Loads every danger record belonging to the current account by driving a DangersQuery portion by
 * portion until it reports that all are loaded, then calls the caller's completion once. The
 * constructor installs a query filter that limits rows to the account's uuid, skips rows marked
 * deleted and sorts newest first. load stores the completion and sets the loading flag, the
 * portion handlers keep calling loadNextPortion until the end, and sendLoadDidEndEvent clears the
 * flag. While loading, count requests are answered with zero.
 */
package com.draberel.antiradarbasemodule.logic.database.online_db;

import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class UserDangersQuery {

    /**
     * Shared by load, getDangersCount and getDangers; its objects accumulate across portions.
     */
    private DangersQuery userDangersQuery = new DangersQuery();

    //--------------------------------------------------------------------------------------

    private boolean loading;
    public boolean isLoading() {
        return loading;
    }

    public List<Danger> getDangers() {
        return userDangersQuery.getObjects();
    }

    //--------------------------------------------------------------------------------------

    private OnCompletion completion;
    public void load(OnCompletion completion) {
        // A second load before the first finishes replaces the stored completion, so the earlier
        // caller is not notified.
        this.completion = completion;

        loading = true;
        userDangersQuery.reload(new DangersQuery.PortionLoadedHandler() {
            @Override
            public void onDangersQueryPortionLoaded(DangersQuery query, boolean allLoaded) {
                if (allLoaded)
                    sendLoadDidEndEvent(false);
                else
                    loadNextPortion();
            }
        });
    }

    //--------------------------------------------------------------------------------------

    public void getDangersCount(final DangersQuery.CountHandler handler) {
        // Counting is refused during a load: the handler, if any, receives 0 instead of a real
        // query.
        if (loading) {
            if (handler != null)
                handler.onCountReceive(0);
            return;
        }

        userDangersQuery.getDangersCount(handler);
    }

    //--------------------------------------------------------------------------------------

    public UserDangersQuery() {
        userDangersQuery.setQueryModificationHandler(new DangersQuery.QueryModificationHandler() {
            @Override
            public void modifyQuery(ParseQuery<ParseObject> query) {
                // The account uuid is read each time this handler runs, not once at construction.
                query.whereEqualTo("uuid", Account.getInstance().getUuid());
                query.whereNotEqualTo("deleted", true);
                query.orderByDescending("createdAt");
            }
        });
    }

    //--------------------------------------------------------------------------------------

    private void loadNextPortion() {
        // Reached only after a portion that did not report allLoaded; if the query nonetheless
        // reports all loaded now, the load ends with isCanceled set to true rather than false.
        if (userDangersQuery.isAllLoaded())
            sendLoadDidEndEvent(true);
        else
            userDangersQuery.loadNextPortion(new DangersQuery.PortionLoadedHandler() {
                @Override
                public void onDangersQueryPortionLoaded(DangersQuery query, boolean allLoaded) {
                    if (allLoaded)
                        sendLoadDidEndEvent(false);
                    else
                        loadNextPortion();
                }
            });
    }

    /**
     * Clears the loading flag before calling the completion, so the callback can start another
     * load or ask for a count.
     */
    private void sendLoadDidEndEvent(boolean isCanceled) {
        loading = false;
        if (completion != null)
            completion.onCompletion(isCanceled);
    }
}
