/*
 * Records the length of all trips, both ended and in progress, as transferred achievement
 * distance. It does this through the achievement center's progress saver, at most once. A settings
 * flag on the AntiRadarSystem singleton guards the work, so transferProgress does nothing after
 * the flag is set.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.trips.Trip;
import com.draberel.antiradarbasemodule.logic.trips.TripManager;

public class AchievementTransferHelper {
    ////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////
    private AchievementCenter achievementCenter;
    private TripManager tripManager;

    ////////////////////////////////////////////////////////////////////////////
    // Properties
    ////////////////////////////////////////////////////////////////////////////
    public AchievementCenter getAchievementCenter() {
        return achievementCenter;
    }

    public TripManager getTripManager() {
        return tripManager;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Ctors and dtors
    ////////////////////////////////////////////////////////////////////////////
    public AchievementTransferHelper(AchievementCenter achievementCenter, TripManager tripManager) {
        this.achievementCenter = achievementCenter;
        this.tripManager = tripManager;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Public methods
    ////////////////////////////////////////////////////////////////////////////
    public void transferProgress() {
        // The flag is set after the attempt even when the total is zero. So an empty trip history
        // is not scanned again on later calls, and trips recorded afterwards are not transferred
        // by this path.
        if (!AntiRadarSystem.getInstance().getSettings().isAchievementTripTransferred()) {
            double totalDistance = totalDistance();
            if (totalDistance != 0) {
                // Only the third argument, the transferred distance, is non-zero. For example,
                // ended trips of 3.5 and 1.5 plus a current trip of 2.0 give a progress delta of
                // 7.0, handed to the saver as a single increment.
                AchievementProgress progress = new AchievementProgress(0, 0, totalDistance, 0, 0, false);
                achievementCenter.getProgressSaver().addProgress(progress);
            }

            AntiRadarSystem.getInstance().getSettings().setAchievementTripTransferred(true);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Private methods
    ////////////////////////////////////////////////////////////////////////////
    private double totalDistance() {
        // Trips are read from the trip manager of the AntiRadarSystem singleton.
        double totalDistance = 0;

        for (Trip trip : AntiRadarSystem.getInstance().getTripManager().endedTrips()) {
            totalDistance += trip.getLength();
        }

        // Includes the trip still in progress, if there is one.
        Trip currentTrip = AntiRadarSystem.getInstance().getTripManager().currentTrip();
        if (currentTrip != null) {
            totalDistance += currentTrip.getLength();
        }

        return totalDistance;
    }
}
