/*
 * Declares parsing a list of dangers from a byte input stream.
 */
package com.draberel.antiradarbasemodule.logic.database.interfaces;

import com.draberel.antiradarbasemodule.logic.danger.Danger;

import java.io.InputStream;
import java.util.List;

public interface DatabaseReader {
    List<Danger> dangersFromStream(InputStream is);
}
