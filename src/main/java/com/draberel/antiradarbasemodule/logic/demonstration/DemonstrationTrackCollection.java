/*
 * Reads every file in the "demonstrationtrack" assets folder, parses each into a
 * DemonstrationTrack with DemonstrationTrackParser and keeps them in asset listing order. Files
 * whose names contain "Test" are skipped unless the app Config is in develop mode. load must be
 * called before getTracks returns anything.
 */
package com.draberel.antiradarbasemodule.logic.demonstration;

import android.content.Context;
import android.content.res.AssetManager;

import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DemonstrationTrackCollection {

    private final static String DIR_NAME = "demonstrationtrack";

    private Context context;
    private ArrayList<DemonstrationTrack> tracks;

    //--------------------------------------------------------------------------------------

    public DemonstrationTrackCollection(Context context) {
        this.context = context;
        tracks = new ArrayList<>();
    }

    //--------------------------------------------------------------------------------------

    public void load() {
        // Clearing first makes a repeated load replace the list instead of appending duplicates.
        tracks.clear();

        AssetManager assetManager = context.getAssets();

        String[] fileNames = null;

        try {
            fileNames = assetManager.list(DIR_NAME);

            for (String fileName : fileNames) {
                if (Config.getInstance().isDevelopMode() || !isTestTrack(fileName)) {
                    InputStream stream = assetManager.open(DIR_NAME + "/" + fileName);
                    DemonstrationTrack track = DemonstrationTrackParser.trackByParsingInputStream(stream);
                    tracks.add(track);
                }
            }

        } catch (IOException e) {
            // An IOException while listing or opening any file stops the loop; tracks added before
            // it stay in the list and the error is only logged.
            LogWriter.logException(e);
        }
    }

    //--------------------------------------------------------------------------------------

    public ArrayList<DemonstrationTrack> getTracks() {
        // Returns the same list object each time, so callers see later load calls clear and refill
        // it.
        return tracks;
    }

    private boolean isTestTrack(String fileName) {
        // Case-sensitive substring check, so "MyTest.txt" matches but "test.txt" does not.
        return fileName.contains("Test");
    }

}
