package com.draberel.antiradarbasemodule.logic.trips;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Summary of the current trip, serialized whole into the "tripheader" file.
 */
public class TripHeader implements Serializable {
    private Date startDate;
    private Date endDate;
    private List<TripKeypoint> keypoints = new ArrayList<>();
    private double maximumSpeed;

    public TripHeader() {}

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
}
