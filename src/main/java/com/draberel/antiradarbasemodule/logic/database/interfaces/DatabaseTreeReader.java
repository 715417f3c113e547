/*
 * Declares building a sized tree of dangers from an input stream, the tree-shaped counterpart of
 * list reading.
 */
package com.draberel.antiradarbasemodule.logic.database.interfaces;

import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.tree.SizedTree;

import java.io.InputStream;

public interface DatabaseTreeReader {
    SizedTree<Danger> treeFromStream(InputStream is);
}
