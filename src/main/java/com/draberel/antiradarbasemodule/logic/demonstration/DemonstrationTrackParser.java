/*
 * Turns a text track file into a DemonstrationTrack: the first line is the title, the second the
 * description, and every later non-blank line is parsed as one coordinate.
 */
package com.draberel.antiradarbasemodule.logic.demonstration;

import com.draberel.android_tools.FileTools;
import com.draberel.antiradarbasemodule.logic.location.Coord;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DemonstrationTrackParser {

    public static DemonstrationTrack trackByParsingInputStream(InputStream stream) {
        String text = FileTools.getStringFromInputStream(stream);

        List<Coord> coordinates = new ArrayList<>();

        String title = null;
        String description = null;

        String[] lines = text.split("\n");

        for (String tmpLine : lines) {
            String line = tmpLine.trim();

            // Title and description take the untrimmed lines and are taken even when blank, so a
            // blank first line becomes an empty title.
            if (title == null) {
                title = tmpLine;
                continue;
            }

            if (description == null) {
                description = tmpLine;
                continue;
            }

            if (line.length() == 0)
                continue;

            // Lines with fewer than two fields are dropped.
            Coord coord = coordinateFromString(line);
            if (coord != null)
                coordinates.add(coord);
        }

        // Title or description stays null when the text has too few lines; a single-line file, for
        // example, leaves description null, which becomes an empty string here.
        if (title == null)
            title = "";

        if (description == null)
            description = "";

        return new DemonstrationTrack(title, description, coordinates);
    }

    //--------------------------------------------------------------------------------------

    private static Coord coordinateFromString(String text) {
        // Example: 45.51264 -122.680063333
        String[] s = text.split("[, \\t]+");

        // Fields are split on any run of commas, spaces or tabs, so "45.5, -122.6" gives two
        // fields; fields after the second are ignored, and a non-numeric first or second field
        // makes parseDouble throw NumberFormatException.
        if (s.length < 2)
            return null;

        double latitude = Double.parseDouble(s[0]);
        double longitude = Double.parseDouble(s[1]);

        Coord coord = new Coord(latitude, longitude);

        return coord;
    }
}
