/*
 * Declares writing a sized tree of dangers to an output stream, matching the tree reader.
 */
package com.draberel.antiradarbasemodule.logic.database.interfaces;

import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.tree.SizedTree;

import java.io.OutputStream;

public interface DatabaseTreeWriter {
    void writeTreeToStream(SizedTree<Danger> tree, OutputStream os);
}
