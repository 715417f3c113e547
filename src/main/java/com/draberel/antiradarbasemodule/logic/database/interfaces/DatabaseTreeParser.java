/*
 * Combines reading and writing danger trees over streams into one type.
 */
package com.draberel.antiradarbasemodule.logic.database.interfaces;

public interface DatabaseTreeParser extends DatabaseTreeReader, DatabaseTreeWriter {
}
