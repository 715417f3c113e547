/*
 * Joins the list-based and tree-based danger parsers into one type.
 */
package com.draberel.antiradarbasemodule.logic.database.interfaces;

public interface DatabaseParser extends DatabaseItemParser, DatabaseTreeParser {
}
