/*
 * Loads dangers from a Parse query in portions, asking for the next portion until the query
 * reports all loaded. It then rebuilds an in-memory spatial tree and calls the stored completion.
 * Lookups near a point are answered from that tree, not from the server.
 */
package com.draberel.antiradarbasemodule.logic.database;

import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.database.online_db.DangersQuery;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.tree.DangersTree;
import com.draberel.antiradarbasemodule.logic.tree.Tree;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class DangersQueryDatabase {
    private DangersQuery query;
    /**
     * Created in the constructor, so lookups before a load return whatever the fresh tree holds
     * instead of failing.
     */
    private Tree<Danger> tree;
    private OnCompletion completion;

    public DangersQueryDatabase() {
        tree = DangersTree.dangersTree();
        query = new DangersQuery();
    }

    public void setQueryModificationHandler(final DangersQuery.QueryModificationHandler handler) {
        query.setQueryModificationHandler(handler);
    }

    /**
     * Limits the query to the given object ids, excludes rows flagged deleted, and orders them
     * newest first.
     */
    public void setDangersIdListFilter(final List<String> idList) {
        setQueryModificationHandler(new DangersQuery.QueryModificationHandler() {
            @Override
            public void modifyQuery(ParseQuery<ParseObject> query) {
                query.whereContainedIn("objectId", idList);
                query.whereNotEqualTo("deleted", true);
                query.orderByDescending("createdAt");
            }
        });
    }

    /**
     * The completion is kept in a field, so a second load started before the first ends replaces
     * the first caller's callback.
     */
    public void load(OnCompletion completion) {
        this.completion = completion;
        query.reload(new DangersQuery.PortionLoadedHandler() {
            @Override
            public void onDangersQueryPortionLoaded(DangersQuery query, boolean allLoaded) {
                // A portion that finishes the set completes with true; otherwise the next portion
                // is requested.
                if (allLoaded) {
                    sendOnCompletionEvent(true);
                } else {
                    loadNext();
                }
            }
        });
    }

    public List<Danger> getDangers(Coord coord, double radius) {
        return tree.itemsNearCoord(coord, radius);
    }

    private void loadNext() {
        // If the query already counts as fully loaded when another portion is wanted, loading
        // stops and the completion gets false.
        if (query.isAllLoaded()) {
            sendOnCompletionEvent(false);
        } else {
            query.loadNextPortion(new DangersQuery.PortionLoadedHandler() {
                @Override
                public void onDangersQueryPortionLoaded(DangersQuery query, boolean allLoaded) {
                    if (allLoaded) {
                        sendOnCompletionEvent(true);
                    } else {
                        loadNext();
                    }
                }
            });
        }
    }

    private void sendOnCompletionEvent(boolean isDangersUpdated) {
        // The tree is rebuilt from the query's objects before the callback runs, so the callback
        // sees the fresh data.
        tree.rebuildTree(query.getObjects());
        if (completion != null) {completion.onCompletion(isDangersUpdated);};
    }
}
