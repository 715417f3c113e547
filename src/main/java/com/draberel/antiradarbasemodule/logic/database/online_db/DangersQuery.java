/*
 * Pages through a Parse class ("Danger" by default) in portions of 200 rows, converting each page
 * to Danger objects and appending them to one growing list. Each loadNextPortion call sends one
 * query with limit portionSize and skip offset. Its callback advances offset by the page size and
 * marks allLoaded when a page comes back short. An optional modification handler is applied to
 * every newly built query, so filters and ordering stay the same across pages. clear and reload
 * reset paging, cancelLoading aborts the query in flight, and count requests use the same
 * currentQuery slot.
 */
package com.draberel.antiradarbasemodule.logic.database.online_db;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class DangersQuery {

    public interface QueryModificationHandler {
        void modifyQuery(ParseQuery<ParseObject> query);
    }

    public interface PortionLoadedHandler {
        void onDangersQueryPortionLoaded(DangersQuery query, boolean error);
    }

    public interface CountHandler {
        void onCountReceive(int count);
    }

    private String className;
    private ParseQuery<ParseObject> currentQuery;
    private int portionSize;
    /**
     * Number of rows already received; used as the skip of the next page.
     */
    private int offset;
    private boolean loading;
    /**
     * Set once a page returns fewer rows than portionSize; further loads are refused until clear
     * resets it.
     */
    private boolean allLoaded;

    private ArrayList<Danger> dangerObjects;
    private QueryModificationHandler queryModificationHandler;

    public DangersQuery() {
        this("Danger");
    }

    public DangersQuery(String className) {
        this.className = className;
        offset = 0;
        portionSize = 200;

        dangerObjects = new ArrayList<>();
    }

    public int getPortionSize() {
        return portionSize;
    }

    public void setPortionSize(int portionSize) {
        this.portionSize = portionSize;
    }

    public boolean isAllLoaded() {
        return allLoaded;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Returns the internal list itself, not a copy; it grows as portions arrive and is emptied by
     * clear.
     */
    public List<Danger> getObjects() {
        return dangerObjects;
    }

    public QueryModificationHandler getQueryModificationHandler() {
        return queryModificationHandler;
    }

    public void setQueryModificationHandler(QueryModificationHandler queryModificationHandler) {
        this.queryModificationHandler = queryModificationHandler;
    }

    /**
     * Cancels any query in flight and resets paging, so the next load starts again from the first
     * row.
     */
    public synchronized void clear() {
        cancelLoading();
        offset = 0;
        allLoaded = false;
        dangerObjects.clear();
    }

    public void reload(final PortionLoadedHandler handler) {
        clear();
        loadNextPortion(handler);
    }

    public synchronized void loadNextPortion(final PortionLoadedHandler handler) {
        // A call made while a page is in flight, or after the last page, is ignored, and its
        // handler is never called.
        if (loading || allLoaded) {
            return;
        }

        loading = true;

        currentQuery = createQuery();

        currentQuery.setLimit(portionSize);
        currentQuery.setSkip(offset);

        try {
            currentQuery.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> objects, ParseException e) {
                    loading = false;

                    if (e == null) {
                        List<Danger> list = convert(objects);

                        // Example: with portionSize 200, pages of 200, 200 and 57 rows leave
                        // offset at 457 and set allLoaded on the third page; a total that is an
                        // exact multiple of 200 needs one more, empty page to detect the end.
                        if (list.size() < portionSize) {
                            allLoaded = true;
                        }

                        offset += list.size();
                        dangerObjects.addAll(list);
                    }

                    // The error flag is true only when the query reported an exception; offset is
                    // then left unchanged, so the same page is requested again next time.
                    if (handler != null) {
                        handler.onDangersQueryPortionLoaded(DangersQuery.this, e != null);
                    }
                }
            });
        } catch (Exception ex) {
            // Starting the background query can throw synchronously; the exception is logged and
            // reported to the handler as an error.
            LogWriter.logException(ex);

            if (handler != null) {
                handler.onDangersQueryPortionLoaded(DangersQuery.this, true);
            }
        }
    }

    public void getDangersCount(final CountHandler handler) {
        // Cancels any page load in flight, because the count query takes over currentQuery.
        cancelLoading();
        currentQuery = createQuery();

        try {
            currentQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int count, ParseException e) {
                    if (e != null) {
                        LogWriter.logException(e);
                    }

                    if (handler != null) {
                        // On error the handler gets 0, as when the request cannot be started.
                        handler.onCountReceive(e == null ? count : 0);
                    }
                }
            });
        }
        catch (Exception ex) {
            LogWriter.logException(ex);

            if (handler != null) {
                handler.onCountReceive(0);
            }
        }
    }

    /**
     * Clears the in-flight flag so that loadNextPortion may start again.
     */
    public synchronized void cancelLoading() {
        if (currentQuery != null) {
            currentQuery.cancel();
        }

        currentQuery = null;
        loading = false;
    }

    /**
     * Builds a fresh query for each request, so the modification handler's filters are applied
     * anew every time.
     */
    private synchronized ParseQuery<ParseObject> createQuery() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(className);

        if (queryModificationHandler != null) {
            queryModificationHandler.modifyQuery(query);
        }

        return query;
    }

    private List<Danger> convert(List<ParseObject> parseObjects) {
        ArrayList<Danger> result = new ArrayList<>();

        for (ParseObject parseObject : parseObjects) {
            Danger danger = Danger.dangerFromParseObject(parseObject);
            result.add(danger);
        }

        return result;
    }
}
