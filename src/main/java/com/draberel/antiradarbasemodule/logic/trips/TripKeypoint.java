/*
 * Records how one danger was passed on a trip: when, which danger by identifier, the speed driven
 * through it, the maximum speeds before and after it, and a section average. driveSpeedForDanger
 * asks isInstantSpeedCamera about the given Danger and then picks which of these stored speeds to
 * report. The caller must pass the Danger this keypoint belongs to, since nothing here checks the
 * identifier.
 */
package com.draberel.antiradarbasemodule.logic.trips;

import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.danger_info.DangerInfo;

import java.io.Serializable;
import java.util.Date;

public class TripKeypoint implements Serializable {

    private Date date;
    private String dangerIdentifier;
    private double drivenThroughSpeed;                  // значение скорости во время проезда камеры
    private double maximumSpeedBeforeDanger;            // макимальная скорость для данного места (скорость до камеры)
    private double maximumSpeedAfterDanger;             // макимальная скорость для данного места (скорость после камеры)
    private double sectionAverageSpeed;                 // средняя скорость на данном участке

//    =============================================================================================
    public TripKeypoint() {}

    /**
     * Instant cameras report the maximum speed on the side the camera shoots. Every other danger
     * reports the speed actually driven through it. Example: before 60, after 72 and shot type
     * Both give 72, while Front gives 60.
     */
    public double driveSpeedForDanger(Danger danger) {
        if (isInstantSpeedCamera(danger)) {
            switch (danger.getShotType()) {
            // Front, and any shot type not listed below, use the speed before the danger.
            case Front:
            default:
                return this.getMaximumSpeedBeforeDanger();

            case Back:
                return this.getMaximumSpeedAfterDanger();

            case Both:
                return Math.max(this.getMaximumSpeedBeforeDanger(), this.getMaximumSpeedAfterDanger());
            }
        }
        return getDrivenThroughSpeed();
    }

//    region Getters/Setters
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDangerIdentifier() {
        return dangerIdentifier;
    }

    public void setDangerIdentifier(String dangerIdentifier) {
        this.dangerIdentifier = dangerIdentifier;
    }

    public double getDrivenThroughSpeed() {
        return drivenThroughSpeed;
    }

    public void setDrivenThroughSpeed(double drivenThroughSpeed) {
        this.drivenThroughSpeed = drivenThroughSpeed;
    }

    public double getMaximumSpeedBeforeDanger() {
        return maximumSpeedBeforeDanger;
    }

    public void setMaximumSpeedBeforeDanger(double maximumSpeedBeforeDanger) {
        this.maximumSpeedBeforeDanger = maximumSpeedBeforeDanger;
    }

    public double getMaximumSpeedAfterDanger() {
        return maximumSpeedAfterDanger;
    }

    public void setMaximumSpeedAfterDanger(double maximumSpeedAfterDanger) {
        this.maximumSpeedAfterDanger = maximumSpeedAfterDanger;
    }

    public double getSectionAverageSpeed() {
        return sectionAverageSpeed;
    }

    public void setSectionAverageSpeed(double sectionAverageSpeed) {
        this.sectionAverageSpeed = sectionAverageSpeed;
    }
//    endregion Getters/Setters

//    ==================================================================================================================
    private boolean isInstantSpeedCamera(Danger danger) {
        // A danger counts as an instant camera only when DangerInfo classes its type as a camera,
        // the type is neither SpeedCamera nor SpeedCameraEnd, and either its flags are 0 or its
        // speed limit is non-zero.
        boolean isCamera = DangerInfo.isCamera(danger.getType());
        if (!isCamera) {
            return false;
        }

        if ((danger.getType() == DangerType.SpeedCamera) || (danger.getType() == DangerType.SpeedCameraEnd)) {
            return false;
        }

        // When flags are set, a zero speed limit excludes the camera.
        if (danger.getFlags() == 0) {
            return true;
        }

        return danger.getSpeedLimit() != 0;
    }

}
