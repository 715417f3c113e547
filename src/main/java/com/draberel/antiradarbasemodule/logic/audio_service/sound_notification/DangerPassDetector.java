/*
 * Decides when the car has fully passed its last active danger and posts
 * "DangerPassDetectorDidPass" when it has. Once startDetecting has been called, it listens for two
 * notifications: a change of the tracker queue's nearest danger and the average-speed tracker
 * stopping. A pass is reported only when the queue has no nearest danger and no speed section is
 * being tracked. Each of the two handlers checks the condition the other may not have seen yet, so
 * either one can announce a pass, whichever arrives last. The remembered danger fields are shared
 * state, guarded by the instance lock.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.sound_notification;

import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.tracking.AverageSpeedTracker;
import com.draberel.antiradarbasemodule.logic.tracking.DangerTrackerQueue;

import java.util.Observable;
import java.util.Observer;

class DangerPassDetector implements Observer {

	/**
	 * The danger reported by the last pass, kept so that listeners can check its limitations.
	 */
	private Danger passedDanger;
	/**
	 * The most recent non-null nearest danger; it is cleared only when a pass is announced from
	 * the queue path.
	 */
	private Danger currentDanger;
	private DangerTrackerQueue dangerTrackerQueue;
	private AverageSpeedTracker averageSpeedTracker;

	// MARK: - Construction:
	DangerPassDetector(DangerTrackerQueue dangerTrackerQueue, AverageSpeedTracker averageSpeedTracker) {
		this.dangerTrackerQueue = dangerTrackerQueue;
		this.averageSpeedTracker = averageSpeedTracker;
	}

	// MARK: - Detecting management:

	synchronized void startDetecting() {
		// Registration is needed before any pass can be detected; stopDetecting removes both
		// observers again.
		NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
		NotificationCenter.getInstance().addObserver("AverageSpeedTrackerDidStopTracking", this);
	}

    synchronized void stopDetecting() {
        NotificationCenter.getInstance().removeObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().removeObserver("AverageSpeedTrackerDidStopTracking", this);
    }

    /**
     * The same two conditions a pass requires, read fresh from the queue and the tracker.
     */
    synchronized boolean isRoadClean() {
        return isDangerPassed() && isAverageSpeedSectionPassed();
    }

    synchronized Danger getPassedDanger() {
        return passedDanger;
    }

	// MARK: - Notifications:

    @Override
    public void update(Observable o, Object arg) {
        // This method is not synchronized itself; each handler it calls takes the instance lock.
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        switch (notificationName) {
            case "TrackerQueueNearestDangerDidChange":
                dangerTrackerQueueNearestDangerDidChange();
                break;

            case "AverageSpeedTrackerDidStopTracking":
                averageSpeedTrackerDidStopTracking();
                break;
            default:
                break;
        }
    }


    private synchronized void dangerTrackerQueueNearestDangerDidChange() {
        // A non-null nearest danger means one is still ahead, so it is only remembered.
        Danger nearestDanger = dangerTrackerQueue.getNearestDanger();
        if (nearestDanger != null) {
            // active danger exists, nothing to notify
            currentDanger = nearestDanger;
            return;
        }

        // With nothing remembered there is no danger that could have been passed.
        if (currentDanger == null) {
            // we had not active dangers earlier
            // nothing to notify
            return;
        }

        // The queue emptied without the car driving through, so the danger is not reported as
        // passed.
        if (!dangerTrackerQueue.isDrivenThrough()) {
            return;
        }

        // While a section is being tracked, the tracker's stop event reports the pass instead.
        if (!isAverageSpeedSectionPassed()) {
            // in case of speed section we should return here
            // averageSpeedTrackerDidStopTracking should handle this case
            return;
        }

        // Passing speed cameras is never announced from this path; currentDanger is kept.
        if (currentDanger.getType() == DangerType.SpeedCamera
            || currentDanger.getType() == DangerType.SpeedCameraEnd) {
            // ignore
            return;
        }

        // now we detect that we drove through active danger without tracking average speed
        passedDanger = currentDanger;
        // Cleared so that a second empty-queue change does not report the same danger again.
        currentDanger = null;

        // we drove through current active danger (without tracking average speed)
        // passedDanger has been updated with it
        notifyDidPass();
    }

    private synchronized void averageSpeedTrackerDidStopTracking() {
        // Stops for any reason other than reaching the section end announce nothing.
        if (averageSpeedTracker.getStopReason() != AverageSpeedTracker.StopReason.DrivenToEnd) {
            return;
        }

        // If a danger is still ahead, the road is not clear yet.
        if (!isDangerPassed()) {
            return;
        }

        // The section end, not the last queue danger, becomes the passed danger.
        passedDanger = averageSpeedTracker.getSpeedSectionEnd();
        notifyDidPass();
    }

    // MARK: - Common state accessors:

    private boolean isDangerPassed() {
        // True only while the tracker queue has no nearest danger.
        Danger nearestDanger = dangerTrackerQueue.getNearestDanger();
        return (nearestDanger == null);
    }

    /**
     * True whenever the average-speed tracker is not tracking, including before any section
     * starts.
     */
    private boolean isAverageSpeedSectionPassed() {
        return !averageSpeedTracker.isTracking();
    }

    // MARK: - Other:

    private void notifyDidPass() {
        // Sent with no payload; listeners read the result through getPassedDanger.
        NotificationCenter.getInstance().postNotification("DangerPassDetectorDidPass", null);
    }

}
