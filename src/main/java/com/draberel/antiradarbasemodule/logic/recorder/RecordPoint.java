/*
 * Holds one recorded sample: a timestamp and a location. It can be passed as a Parcel, where the
 * date is written as epoch milliseconds and the location as a serialized object. The Parcel
 * constructor must read these two values in the same order they are written. The getters expose
 * the speed and the latitude and longitude of the stored location.
 */
package com.draberel.antiradarbasemodule.logic.recorder;

import android.os.Parcel;
import android.os.Parcelable;

import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.location.Location;

import java.io.Serializable;
import java.util.Date;

public class RecordPoint implements Parcelable, Serializable {

    private Date date;
    private Location location;

    RecordPoint(Date date, Location location) {
        this.date = date;
        this.location = location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the millisecond value is written, so the Date is rebuilt from it on read; a null
        // date would throw here.
        dest.writeLong(date.getTime());
        dest.writeSerializable(location);
    }

    protected RecordPoint(Parcel in) {
        date = new Date(in.readLong());
        location = (Location) in.readSerializable();
    }

    public static final Parcelable.Creator<RecordPoint> CREATOR = new Parcelable.Creator<RecordPoint>() {
        public RecordPoint createFromParcel(Parcel source) {
            return new RecordPoint(source);
        }

        public RecordPoint[] newArray(int size) {
            return new RecordPoint[size];
        }
    };

    public Date getDate() {
        return date;
    }

    public int getSpeed() {
        // The cast to int drops the fraction, so a speed of 12.9 is returned as 12.
        return (int) location.getSpeed();
    }

    public double getLat() {
        return getCoord().getLatitude();
    }

    public double getLon() {
        return getCoord().getLongitude();
    }

    private Coord getCoord() {
        return location.getCoordinate();
    }

}
