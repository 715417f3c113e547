/*
 * Declares the read side of a danger database: its info and load state, a lookup of dangers within
 * a distance of a coordinate, and operations to reload or purge the stored base.
 */
package com.draberel.antiradarbasemodule.logic.database.interfaces;

import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.database.DatabaseInfo;
import com.draberel.antiradarbasemodule.logic.database.OnUpdateCompletion;
import com.draberel.antiradarbasemodule.logic.location.Coord;

import java.util.List;

public interface DatabaseInterface {

    DatabaseInfo getDatabaseInfo();
    boolean isLoaded();
    List<Danger> getDangersNearCoordinate(Coord userCoord, double distance);

    void reloadBase(OnUpdateCompletion completion);
    void purgeBase();
}
