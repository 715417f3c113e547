/*
 * Stores the user's own dangers in a LocalDatabase backed by user_dangers.bin and keeps that file
 * in step with a server list fetched through UserDangersQuery. Each add, edit or remove runs under
 * the instance lock. It changes the in-memory database, rewrites the whole list to the file and
 * sends the delegate an info map with the action and the danger. reloadBase reads the local file
 * and then starts a sync. The sync downloads the server list, overwrites the file with it,
 * replaces the LocalDatabase with a fresh one and reloads it. A preprocessor stamps the stored
 * uuid on every danger the LocalDatabase processes.
 */
package com.draberel.antiradarbasemodule.logic.database;

import android.content.Context;

import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.database.interfaces.DatabaseInterface;
import com.draberel.antiradarbasemodule.logic.database.interfaces.DatabaseItemParser;
import com.draberel.antiradarbasemodule.logic.database.interfaces.DatabaseModifiableInterface;
import com.draberel.antiradarbasemodule.logic.database.online_db.UserDangersQuery;
import com.draberel.antiradarbasemodule.logic.location.Coord;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDangersDatabase implements DatabaseModifiableInterface, DatabaseInterface {
    /**
     * Keys and action values of the info map passed to onUserDangersUpdated; the object entry
     * holds the affected danger.
     */
    public static String UPDATE_INFO_KEY_ACTION = "action";
    public static String UPDATE_INFO_KEY_OBJECT = "danger";
    public static String UPDATE_ACTION_ADD = "Add";
    public static String UPDATE_ACTION_EDIT = "Edit";
    public static String UPDATE_ACTION_REMOVE = "Remove";

    private Context context;
    private LocalDatabase internalDatabase;
    private DatabaseItemParser parser;
    private UserDangersQuery userDangersQuery;
    private DangersDataSourceDelegate delegate;
    private String uuid;
    private String fileName;

    UserDangersDatabase(Context context, String uuid, DatabaseItemParser parser) {
        this.context = context;
        this.uuid = uuid;
        this.fileName = "user_dangers.bin";
        this.parser = parser;

        // Builds the LocalDatabase over the file. Nothing is read until reloadBase is called.
        reinitDatabase();
        this.userDangersQuery = new UserDangersQuery();
    }

    @Override
    public boolean isLoaded() {
        return internalDatabase.isLoaded();
    }

    @Override
    public DatabaseInfo getDatabaseInfo() {
        return internalDatabase.getDatabaseInfo();
    }

    @Override
    public void reloadBase(final OnUpdateCompletion completion) {
        synchronized (this) {
            internalDatabase.reloadBase(new OnUpdateCompletion() {
                @Override
                public void onCompletion(boolean success, String error) {
                    // The sync is started before the caller's completion runs, so the completion
                    // reports only the local reload result, not the server sync.
                    syncDangers();

                    if (completion != null) {
                        completion.onCompletion(success, error);
                    }
                }
            });
        }
    }

    @Override
    public void purgeBase() {
        synchronized (this) {
            internalDatabase.purgeBase();
        }
    }

    @Override
    public void addDanger(Danger danger) {
        synchronized (this) {
            internalDatabase.addDanger(danger);
            // Rewrites the full current list after every change, so the file always holds the
            // whole set rather than a diff. A failed write is only logged.
            storeDangers(getAllDangers());

            Map<String, Object> info = new HashMap<>();
            info.put(UPDATE_INFO_KEY_ACTION, UPDATE_ACTION_ADD);
            info.put(UPDATE_INFO_KEY_OBJECT, danger);
            sendUpdateDidEndEvent(info);
        }
    }

    @Override
    public void removeDanger(Danger danger) {
        synchronized (this) {
            internalDatabase.removeDanger(danger);
            storeDangers(getAllDangers());

            Map<String, Object> info = new HashMap<>();
            info.put(UPDATE_INFO_KEY_ACTION, UPDATE_ACTION_REMOVE);
            info.put(UPDATE_INFO_KEY_OBJECT, danger);
            sendUpdateDidEndEvent(info);
        }
    }

    @Override
    public void editDanger(Danger oldDanger, Danger newDanger) {
        synchronized (this) {
            internalDatabase.editDanger(oldDanger, newDanger);
            storeDangers(getAllDangers());

            Map<String, Object> info = new HashMap<>();
            info.put(UPDATE_INFO_KEY_ACTION, UPDATE_ACTION_EDIT);
            // For an edit, the notification carries the new danger, not the old one.
            info.put(UPDATE_INFO_KEY_OBJECT, newDanger);
            sendUpdateDidEndEvent(info);
        }
    }

    @Override
    public List<Danger> getAllDangers() {
        return internalDatabase.getAllDangers();
    }

    @Override
    public List<Danger> getDangersNearCoordinate(Coord coordinate, double radius) {
        return internalDatabase.getDangersNearCoordinate(coordinate, radius);
    }

    private void reinitDatabase() {
        internalDatabase = new LocalDatabase(context, fileName, parser);
        // Runs on the dangers the LocalDatabase processes and sets the uuid on each one in place,
        // so server and file entries alike carry this instance's uuid.
        internalDatabase.setPreprocessor(new LocalDatabase.DatabasePreprocessor() {
            @Override
            public List<Danger> processDangers(List<Danger> dangers) {
                for (Danger danger : dangers) {
                    danger.setUuid(uuid);
                }
                return dangers;
            }
        });
    }

    private void storeDangers(List<Danger> dangers) {
        writeDangers(dangers);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, so the file is overwritten with the given list. Returns
     * false on any exception, which update turns into a sync failure.
     */
    private boolean writeDangers(List<Danger> dangers) {
        try {
            FileOutputStream stream = context.openFileOutput(fileName, 0);
            parser.writeDangersToStream(dangers, stream);
            return true;
        } catch (Exception e) {
            LogWriter.logException(e);
            return false;
        }
    }

    private void syncDangers() {
        update(new OnUpdateCompletion() {
            @Override
            public void onCompletion(boolean success, String error) {
                if (success) {
                    // Loads the file just written by update into the LocalDatabase created by
                    // reinitDatabase. On failure the previous database stays in place.
                    internalDatabase.reloadBase(null);
                }
            }
        });
    }

    private void update(final OnUpdateCompletion completion) {
        loadFromServer(new OnUpdateCompletion() {
            @Override
            public void onCompletion(boolean success, String error) {
                if (success) {
                    // Replaces the local store with the server's list once it is written. The new
                    // LocalDatabase holds nothing until the reload in syncDangers.
                    if (writeDangers(userDangersQuery.getDangers())) {
                        purgeBase();
                        reinitDatabase();
                    } else {
                        success = false;
                        error = "Failed to store dangers from server";
                    }
                }

                // The completion runs before the delegate, so syncDangers starts its reload before
                // onDangersLoaded fires.
                sendLoadDidEndEvent(success, error, completion);
            }
        });
    }

    private void loadFromServer(final OnUpdateCompletion completion) {
        LogWriter.log("UserDangersDatabase: load dangers from server did start");

        userDangersQuery.load(new OnCompletion() {
            @Override
            public void onCompletion(boolean success) {
                // The count is the size of the query's list at callback time, whether or not the
                // load succeeded.
                String message = "UserDangersDatabase: load dangers from server did end (result=" + success + ", count=" + userDangersQuery.getDangers().size() + ")";
                LogWriter.log(message);

                if (completion != null) {
                    completion.onCompletion(success, success ? null : "Failed to load from server");
                }
            }
        });
    }

    public DangersDataSourceDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(DangersDataSourceDelegate delegate) {
        this.delegate = delegate;
    }

    private void sendLoadDidEndEvent(boolean success, String error, OnUpdateCompletion completion) {
        if (completion != null) {
            completion.onCompletion(success, error);
        }

        // The delegate hears only about successful loads; failures reach only the completion.
        if (success && delegate != null) {
            delegate.onDangersLoaded();
        }
    }

    private void sendUpdateDidEndEvent(Map<String, Object> info) {
        if (delegate != null) {
            // Sent on every local add, edit or remove, even when storing the list to the file
            // failed.
            delegate.onUserDangersUpdated(info);
        }
    }
}
