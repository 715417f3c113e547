/*
 * Supplies dangers near a point by merging the user's own dangers with a known-dangers source,
 * then applying per-account speed limit overrides. The known source is the online loader when
 * online mode is on and its data covers the area; otherwise it is the binary file database. Own
 * dangers come only from the user database, and save/remove notifications from the notification
 * center keep that database in sync. loadLocalDB loads the user database first and the server file
 * second.
 */
package com.draberel.antiradarbasemodule.logic.database;

import android.content.Context;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.common.settings.Settings;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerShotType;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.danger_info.DangerInfo;
import com.draberel.antiradarbasemodule.logic.database.interfaces.DatabaseParser;
import com.draberel.antiradarbasemodule.logic.database.online_db.OnlineDatabaseLoader;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.draberel.antiradarbasemodule.logic.user_danger_speed_limit.AccountDangerSpeedLimitManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DBManager implements Observer {
    /**
     * Name of the app-private file the server binary database is read from.
     */
    private static final String FILE_NAME = "dangers_v13";

    private DangersDataSourceDelegate delegate;
    private OnlineDatabaseLoader onlineDatabaseLoader;
    private ServerBinaryDatabase serverBinaryDatabase;
    private UserDangersDatabase userDangersDatabase;
    private Settings settings;
    private DatabaseParser parser;
    private DangerInfo dangerInfo;
    private AccountDangerSpeedLimitManager accountDangerSpeedLimitManager;

    public DBManager(Context context, Settings settings, DangerInfo dangerInfo, AccountDangerSpeedLimitManager accountDangerSpeedLimitManager) {
        this.settings = settings;
        this.dangerInfo = dangerInfo;
        this.accountDangerSpeedLimitManager = accountDangerSpeedLimitManager;
        parser = new BinaryDBParser();
        serverBinaryDatabase = new ServerBinaryDatabase(context, FILE_NAME, parser);
        onlineDatabaseLoader = new OnlineDatabaseLoader();
        // The user database is keyed by the current account's uuid and shares one parser with the
        // server database.
        userDangersDatabase = new UserDangersDatabase(context, Account.getInstance().getUuid(), parser);

        // Subscribing in the constructor means save/remove notifications are handled from the
        // moment the manager exists.
        startObserving();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Names other than the two cases fall through the switch and are ignored.
        switch (NotificationCenter.getInstance().getNotificationNameFromObservable(o)) {
            case "DangerDidSaveOnServer":
                handleDangerDidSave(arg);
                break;
            case "DangerDidRemoveFromServer":
                handleDangerDidRemove(arg);
                break;
        }
    }

    public List<Danger> getDangers(Coord coord, double radius) {
        // Copied into a new list so the additions below never change the list the user database
        // returned.
        List<Danger> dangersList = new ArrayList<>(userDangersDatabase.getDangersNearCoordinate(coord, radius));
        List<Danger> knownDangers;
        // The online data is used only when the loader reports it as current for this exact
        // coordinate and radius; otherwise the local binary file answers.
        if (settings.isDbModeOnline() && onlineDatabaseLoader.isDataActual(coord, radius)) {
            knownDangers = onlineDatabaseLoader.getDangers(coord, radius);
        } else {
            knownDangers = serverBinaryDatabase.getDangersNearCoordinate(coord, radius);
        }

        // A null result from either source just leaves the user's own dangers.
        if (knownDangers != null) {
            for (Danger danger: knownDangers) {
                // Own dangers are skipped here because the user database already supplied them, so
                // each appears once.
                if (!danger.isMyDanger()) {
                    dangersList.add(danger);
                }
            }
        }
        // Overrides are written into the Danger objects themselves, including those owned by the
        // known-danger sources.
        setUserSpeedlimit(dangersList);
        return dangersList;
    }

    public List<Danger> filteredDangersNearCoordinate(Coord coord, double radius) {
        List<Danger> allDangers = getDangers(coord, radius);

        ArrayList<Danger> dangers = new ArrayList<>();

        // Any exception ends the loop, is logged, and the dangers accepted up to that point are
        // still returned.
        try {
            for (Danger danger: allDangers) {
                // The exact distance is checked again, so the result keeps only dangers within the
                // radius whatever the sources' radius queries let through.
                if (dangerInfo.shouldDisplayDanger(danger) &&
                        danger.getCoord().distanceTo(coord) <= radius &&
                        checkFilterCondition(danger)) {
                    dangers.add(danger);
                }
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        }

        return dangers;
    }

    /**
     * Hides only front-shot static cameras, and only when the backshot-only setting is on. For
     * example, with the setting on, a StaticCamera with shot type Front returns false, while any
     * other type or shot type returns true.
     */
    private boolean checkFilterCondition(Danger danger) {
        if (!settings.isDisplayOnlyBackshot()) return true;
        if (danger.getType() != DangerType.StaticCamera) return true;
        return danger.getShotType() != DangerShotType.Front;
    }

    public void loadDangersForCoordinate(Coord coord) {
        onlineDatabaseLoader.loadDangersForCoordinate(coord);
    }

    /**
     * Server data loads only after the user reload has finished, and the caller's completion
     * receives only the server load's result. A failed user reload does not stop the server load.
     */
    public void loadLocalDB(final OnUpdateCompletion completion) {
        userDangersDatabase.reloadBase(new OnUpdateCompletion() {
            @Override
            public void onCompletion(boolean success, String description) {
                serverBinaryDatabase.load(completion);
            }
        });
    }

    public void setDelegate(DangersDataSourceDelegate delegate) {
        this.delegate = delegate;
        // The same delegate goes to all three sources, so each reports its updates to this one
        // receiver.
        serverBinaryDatabase.setDelegate(delegate);
        onlineDatabaseLoader.setDelegate(delegate);
        userDangersDatabase.setDelegate(delegate);
    }

    public OnlineDatabaseLoader getOnlineDatabaseLoader() {
        return onlineDatabaseLoader;
    }

    public ServerBinaryDatabase getServerBinaryDatabase() {
        return serverBinaryDatabase;
    }

    public UserDangersDatabase getUserDangersDatabase() {
        return userDangersDatabase;
    }

    private void startObserving() {
        NotificationCenter.getInstance().addObserver("DangerDidSaveOnServer", this);
        NotificationCenter.getInstance().addObserver("DangerDidRemoveFromServer", this);
    }

    private void setUserSpeedlimit(List<Danger> dangers) {
        for (Danger danger: dangers) {
            // The override lookup is by identifier, so dangers without a valid identifier keep
            // their own limit.
            if (!danger.isValidObjectIdentifier()) continue;
            Integer speedLimit = accountDangerSpeedLimitManager.valueForDangerWithIdentifier(danger.getObjectIdentifier());
            // Null means the account has no override for this danger.
            if (speedLimit != null) {
                danger.setSpeedLimit(speedLimit);
            }
        }
    }

    // DangerDidSaveOnServer
    private void handleDangerDidSave(Object arg) {
        // The argument must be a map holding "NewDanger" and, for an edit, "OldDanger". A missing
        // NewDanger fails on the next line.
        @SuppressWarnings("unchecked")
        HashMap<String, Danger> map = (HashMap<String, Danger>)arg;
        Danger oldDanger = map.get("OldDanger");
        Danger newDanger = map.get("NewDanger");
        LogWriter.log("DBManager handleDangerDidSave: " + newDanger.isMyDanger());
        if (newDanger.isMyDanger()) {
            // No old danger means a new save, so it is added; otherwise the stored copy is
            // replaced.
            if (oldDanger == null) {
                userDangersDatabase.addDanger(newDanger);
            } else {
                userDangersDatabase.editDanger(oldDanger, newDanger);
            }
        }
    }

    // DangerDidRemoveFromServer
    private void handleDangerDidRemove(Object arg) {
        // The argument must be a single Danger; only the user's own dangers are removed locally.
        Danger danger = (Danger)arg;
        if (danger.isMyDanger()) {
            userDangersDatabase.removeDanger(danger);
        }
    }
}
