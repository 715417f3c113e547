/*
 * Keeps dangers in memory, read from an app-private file through a DatabaseReader. A spatial tree
 * is rebuilt from the whole list after every add, edit or remove. reloadBase purges, reads the
 * file, runs the optional preprocessor and builds the tree. Until a tree exists, queries return an
 * empty list and isLoaded is false.
 */
package com.draberel.antiradarbasemodule.logic.database;

import android.content.Context;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.database.interfaces.DatabaseInterface;
import com.draberel.antiradarbasemodule.logic.database.interfaces.DatabaseModifiableInterface;
import com.draberel.antiradarbasemodule.logic.database.interfaces.DatabaseReader;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.tree.DangersTree;
import com.draberel.antiradarbasemodule.logic.tree.Tree;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalDatabase implements DatabaseModifiableInterface, DatabaseInterface {
    protected Context context;
    private DatabaseReader reader;
    private DatabaseInfo databaseInfo;
    /**
     * Null means not loaded or purged.
     */
    private Tree<Danger> tree;
    private String fileName;
    private DatabasePreprocessor preprocessor;
    private List<Danger> dangers;

    /**
     * The info starts with the current time and a count of 0.
     */
    LocalDatabase(Context context, String fileName, DatabaseReader reader) {
        this.context = context;
        this.fileName = fileName;
        this.dangers = new ArrayList<>();
        this.reader = reader;
        resetInfo();
    }

    @Override
    public List<Danger> getDangersNearCoordinate(Coord coord, double radius) {
        if (tree == null) return new ArrayList<>();
        return tree.itemsNearCoord(coord, radius);
    }

    @Override
    public void addDanger(Danger danger) {
        // Only a non-empty identifier replaces an existing entry, matched without regard to case.
        // Dangers with an empty identifier are always appended, so duplicates of those can build
        // up.
        if (danger.getObjectIdentifier().length() > 0) {
            removeStoredDanger(danger);
        }

        dangers.add(danger);
        // Each change rebuilds the tree from the whole list. Because this builds a tree, adding to
        // an unloaded database makes isLoaded true.
        buildTree(dangers);
    }

    @Override
    public void removeDanger(Danger danger) {
        removeStoredDanger(danger);
        buildTree(dangers);
    }

    @Override
    public void editDanger(Danger oldDanger, Danger newDanger) {
        for (Danger danger: dangers) {
            // This match is case-sensitive, unlike removal. If nothing matches, the list stays the
            // same but the tree is still rebuilt.
            if (danger.getObjectIdentifier().equals(oldDanger.getObjectIdentifier())) {
                dangers.set(dangers.indexOf(danger), newDanger);
                break;
            }
        }
        buildTree(dangers);
    }

    @Override
    public List<Danger> getAllDangers() {
        // Returns the internal list itself, not a copy.
        return dangers;
    }

    @Override
    public boolean isLoaded() {
        return tree != null;
    }

    void setPreprocessor(DatabasePreprocessor preprocessor) {
        this.preprocessor = preprocessor;
    }

    @Override
    public DatabaseInfo getDatabaseInfo() {
        return databaseInfo;
    }

    @Override
    public void reloadBase(OnUpdateCompletion completionHandler) {
        boolean result = recreateDatabase();
        if (completionHandler != null) {
            // On success the description is null.
            completionHandler.onCompletion(result, result ? null : "Failed to recreate db");
        }
    }

    /**
     * Lets a subclass filter or change the dangers read from the file before they are indexed.
     */
    interface DatabasePreprocessor {
        List<Danger> processDangers(List<Danger> originalDangers);
    }

    private void removeStoredDanger(Danger danger) {
        int index = -1;
        for (Danger storedDanger: this.dangers) {
            if (storedDanger.getObjectIdentifier().equalsIgnoreCase(danger.getObjectIdentifier())) {
                index = this.dangers.indexOf(storedDanger);
                break;
            }
        }
        if (index != -1) {
            this.dangers.remove(index);
        }
    }

    private boolean recreateDatabase() {
        // Purging first means a missing file or a failed read leaves an empty, unloaded database.
        purgeBase();
        boolean result = false;
        File file = new File(context.getFilesDir(), fileName);
        if (file.exists()) {
            LogWriter.log("LocalDatabase: DB file size = " + file.length());
            // try-with-resources closes both streams. Any exception is logged and the result stays
            // false.
            try (FileInputStream fileInputStream = context.openFileInput(fileName);
                 BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream)) {
                List<Danger> dangers = reader.dangersFromStream(bufferedInputStream);
                if (dangers != null) {
                    // The count is taken before preprocessing and the earlier date is kept. For
                    // example, if 500 dangers are read and the preprocessor keeps 450, the count
                    // is 500.
                    databaseInfo = new DatabaseInfo(databaseInfo.getDate(), dangers.size());
                    if (preprocessor != null) {
                        dangers = preprocessor.processDangers(dangers);
                    }
                    buildTree(dangers);
                    result = true;
                }
            } catch (Exception e) {
                LogWriter.logException(e);
            }
        }
        return result;
    }

    private void buildTree(List<Danger> dangers) {
        // A null list becomes an empty tree, which still marks the database as loaded.
        if (dangers == null) {
            dangers = new ArrayList<>();
        }
        Tree<Danger> tree = DangersTree.dangersTree();
        tree.rebuildTree(dangers);
        // The tree is built into a local variable and assigned last, so the list and tree fields
        // change together.
        this.dangers = dangers;
        this.tree = tree;
    }

    @Override
    public void purgeBase() {
        tree = null;
        dangers = new ArrayList<>();
    }

    private void resetInfo() {
        databaseInfo = new DatabaseInfo(getLastUpdateDate(), 0);
    }

    private Date getLastUpdateDate() {
        // The date is the moment of the call, not a time stored with the file.
        return new Date();
    }
}
