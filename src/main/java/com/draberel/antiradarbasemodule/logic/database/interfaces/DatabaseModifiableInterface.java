/*
 * Declares a changeable danger store: listing every danger, and adding, replacing or removing
 * single entries.
 */
package com.draberel.antiradarbasemodule.logic.database.interfaces;

import com.draberel.antiradarbasemodule.logic.danger.Danger;

import java.util.List;

public interface DatabaseModifiableInterface {
    List<Danger> getAllDangers();

    void addDanger(Danger danger);
    void editDanger(Danger oldDanger, Danger newDanger);
    void removeDanger(Danger danger);
}
