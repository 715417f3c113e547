/*
 * Declares writing a list of dangers to an output stream, matching the list reader.
 */
package com.draberel.antiradarbasemodule.logic.database.interfaces;

import com.draberel.antiradarbasemodule.logic.danger.Danger;

import java.io.OutputStream;
import java.util.List;

public interface DatabaseWriter {
    void writeDangersToStream(List<Danger> dangers, OutputStream os);
}
