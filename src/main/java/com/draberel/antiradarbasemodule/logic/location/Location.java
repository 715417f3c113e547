/*
 * Holds one position fix in app units: a coordinate, speed in km/h, course in degrees from north,
 * a time and an accuracy. The factory converts a platform fix, and the setters let the base
 * manager overwrite speed and course after creation.
 */
package com.draberel.antiradarbasemodule.logic.location;

import java.io.Serializable;

public class Location implements Serializable {

    private Coord mCoordinate;
    private double mSpeed = 0; //in km/h
    private double mCourse = 0;  //in degrees to north
    private long mTime = 0;
    private float mAccuracy;

    public Location(double latitude, double longitude, double speed, double bearing, long time, float accuracy) {
        mCoordinate = new Coord(latitude, longitude);
        mSpeed = speed;
        mCourse = bearing;
        mTime = time;
        mAccuracy = accuracy;
    }

    /**
     * Platform speed is in m/s and is scaled by 3.6 to km/h; for example, 10 m/s becomes 36 km/h.
     * Bearing, time and accuracy are copied unchanged.
     */
    public static Location createLocation(android.location.Location l) {
        return new Location(l.getLatitude(), l.getLongitude(),
                l.getSpeed() * 3.6,
                l.getBearing(), l.getTime(), l.getAccuracy());
    }

    public Coord getCoordinate() {
        return mCoordinate;
    }

    public double getSpeed() {
        return mSpeed;
    }

    public double getCourse() {
        return mCourse;
    }

    public void setCoordinate(Coord coordinate) {
        mCoordinate = coordinate;
    }

    public void setSpeed(double speed) {
        mSpeed = speed;
    }

    public void setCourse(double course) {
        mCourse = course;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    public void setAccuracy(float accuracy) {
        mAccuracy = accuracy;
    }
}
