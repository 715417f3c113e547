/*
 * Combines list-based danger reading and writing into one parser type.
 */
package com.draberel.antiradarbasemodule.logic.database.interfaces;

public interface DatabaseItemParser extends DatabaseReader, DatabaseWriter {
}
