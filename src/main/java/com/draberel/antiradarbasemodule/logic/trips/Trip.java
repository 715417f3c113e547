/*
 * Holds one trip: its title, start and end times, the route as checkpoint coordinates, per-danger
 * keypoints and a stored maximum speed. Duration, length and average speed are not stored but
 * computed on each call from those fields. The whole object is written to and read from local
 * files with Java serialization. Separately, getParseObject builds a JSON document through
 * getJsonData and attaches it to a Parse object.
 */
package com.draberel.antiradarbasemodule.logic.trips;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class Trip implements Serializable {

    private String title;
    private Date startDate;
    private Date endDate;
    /**
     * Route points in recorded order; getLength sums the gaps between neighbouring points.
     */
    private List<Coord> checkpoints;
    private List<TripKeypoint> keypoints;
    /**
     * Set from outside and never derived from the checkpoints.
     */
    private double maximumSpeed;

//    =============================================================================================
    public static Trip load(File file) {
        // Stays null unless a Trip is read back, so a missing file, a broken stream or an object
        // of another class all give null.
        Trip trip = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            Object object;
            try {
                ObjectInputStream in = new ObjectInputStream(fileInputStream);
                object = in.readObject();
                in.close();
            } finally {
                fileInputStream.close();
            }
            if (object != null) {
                if (object instanceof Trip) {
                    trip = (Trip)object;
                }
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        return trip;
    }

    public ParseObject getParseObject() {
        ParseObject parseObject = ParseObject.create("Trip");
        JSONObject json = getJsonData();
        // getJsonData returns null when any part fails to serialise, and then no Parse object is
        // returned either.
        if (json == null) {
            return null;
        }

        // The whole trip travels as the bytes of one JSON file under the "file" key, not as
        // separate Parse columns.
        ParseFile parseFile = new ParseFile(json.toString().getBytes(), "application/json");
        parseObject.put("file", parseFile);
        return parseObject;
    }

//    =============================================================================================
    public Trip() {}

    public boolean save(File file) {
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                ObjectOutputStream out = new ObjectOutputStream(outputStream);
                // Writes this object and everything it references. Any referenced element that is
                // not Serializable makes this throw, which is logged and yields false.
                out.writeObject(this);
                out.close();
            } finally {
                outputStream.close();
            }
            LogWriter.log("Trip save: " + file.getAbsolutePath());
            return true;
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        return false;
    }

    /**
     * Returns the first keypoint whose danger identifier equals the argument. Keypoints without an
     * identifier are skipped, and a null argument never matches, so it gives null.
     */
    public TripKeypoint keypointForDangerWithIdentifier(String identifier) {
        for (TripKeypoint keypoint: this.keypoints) {
            if (keypoint.getDangerIdentifier() != null) {
                if (keypoint.getDangerIdentifier().equals(identifier)) {
                    return keypoint;
                }
            }
        }
        return null;
    }

    /**
     * Milliseconds between start and end, and 0 while either date is unset.
     */
    public long getDuration() {
        if ((this.startDate != null) && (this.endDate != null)) {
            return this.endDate.getTime() - this.startDate.getTime();
        }
        return 0;
    }

    /**
     * Example: checkpoints A, B and C give distance(A,B) + distance(B,C); a single checkpoint
     * gives 0.
     */
    public double getLength() {
        if (this.checkpoints == null || this.checkpoints.isEmpty()) {
            return 0;
        }

        double length = 0;
        Coord prevCoord = this.checkpoints.get(0);
        for (int i = 1; i < this.checkpoints.size(); i++) {
            Coord coord = this.checkpoints.get(i);
            length += prevCoord.distanceTo(coord);
            prevCoord = coord;
        }
        return length;
    }

    public double getAverageSpeed() {
        long duration = this.getDuration();
        // Long division truncates to whole seconds, so any duration under 1000 ms returns 0
        // instead of dividing by zero.
        if (duration / 1000 == 0) {
            return 0;
        }
        double length = this.getLength();
        // 3.6 is the m/s to km/h factor, applied to the length per whole second. Example: a length
        // of 1500 over 100999 ms uses 100 s and gives 3.6 * 1500 / 100 = 54.
        return 3.6 * length / (duration / 1000);
    }

//    region Getters / Setters
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<Coord> getCheckpoints() {
        return checkpoints;
    }

    public void setCheckpoints(List<Coord> checkpoints) {
        this.checkpoints = checkpoints;
    }

    public List<TripKeypoint> getKeypoints() {
        return keypoints;
    }

    public void setKeypoints(List<TripKeypoint> keypoints) {
        this.keypoints = keypoints;
    }

    public double getMaximumSpeed() {
        return maximumSpeed;
    }

    public void setMaximumSpeed(double maximumSpeed) {
        this.maximumSpeed = maximumSpeed;
    }
//    endregion Getters / Setters

//    ==================================================================================================================
    private JSONObject getJsonData() {
        // Dates are written as epoch milliseconds. A null list or null date throws inside this
        // try, is logged, and the method returns null.
        try {
            JSONArray checkpointsJsonArray = new JSONArray();
            for (Coord coord : this.getCheckpoints()) {
                JSONObject coordJson = new JSONObject();
                coordJson.put("latitude", coord.getLatitude());
                coordJson.put("longitude", coord.getLongitude());
                checkpointsJsonArray.put(coordJson);
            }

            JSONArray keypointsJsonArray = new JSONArray();
            for (TripKeypoint keypoint: this.getKeypoints()) {
                JSONObject keypointJson = new JSONObject();
                // A keypoint without a date throws here, and the whole document is dropped.
                keypointJson.put("date", keypoint.getDate().getTime());
                keypointJson.put("dangerIdentifier", keypoint.getDangerIdentifier());
                keypointJson.put("drivenThroughSpeed", keypoint.getDrivenThroughSpeed());
                keypointJson.put("maximumSpeedBeforeDanger", keypoint.getMaximumSpeedBeforeDanger());
                keypointJson.put("maximumSpeedAfterDanger",  keypoint.getMaximumSpeedAfterDanger());
                keypointJson.put("sectionAverageSpeed", keypoint.getSectionAverageSpeed());
                keypointsJsonArray.put(keypointJson);
            }

            JSONObject json = new JSONObject();
            json.put("title", this.getTitle());
            json.put("startDate", this.getStartDate().getTime());
            json.put("endDate", this.getEndDate().getTime());
            json.put("checkpoints", checkpointsJsonArray);
            json.put("keypoints", keypointsJsonArray);
            json.put("maximumSpeed", this.getMaximumSpeed());

            return json;
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        return null;
    }

}
