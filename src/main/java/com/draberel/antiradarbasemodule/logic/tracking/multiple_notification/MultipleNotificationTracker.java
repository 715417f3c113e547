package com.draberel.antiradarbasemodule.logic.tracking.multiple_notification;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * "Multiple notification tracker" class allows to track danger and notify user about passing it "marks"
 * Notification modes can be customized
 * Works only with gps updates
 *
 */
public class MultipleNotificationTracker implements Observer {
	
	/**
	 * Mode AntiRadar uses for tracking dangers
	 */
	private MultipleNotificationMode mode;
	
	private Danger trackedDanger;
	
	private ArrayList<MultipleNotificationMark> marks;
	
	
	public MultipleNotificationTracker() {
		mode = new CustomMultipleNotificationMode();
	}
	
	/**
	 * Starts tracking for danger
	 * @param danger danger to start tracking
	 */
	public synchronized void startTrackingForDanger(Danger danger) {
		
		// The mark list is reset even when the danger is rejected, so the passed count reads 0
		// afterwards.
		marks = new ArrayList<>();
		
		// check if the danger should be tracked and store the first mark
		Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
		// Unlike the GPS handler, this assumes a location is already available.
		double distanceToDanger = location.getCoordinate().distanceTo(danger.getCoord());
		
		MultipleNotificationMark mark = new MultipleNotificationMark(distanceToDanger, location.getSpeed(), new Date());
		
		boolean needsToSendNow = mode.checkWithDanger(danger, mark);
		if (!needsToSendNow) {
			return;
		}
		
		trackedDanger = danger;
		// The first mark records the start and is not counted as passed.
		marks.add(mark);

		// GPS updates are observed only once the danger has been accepted.
		NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
	}
	
	/**
	 * Stops tracking for current danger (if there was)
	 */
	public synchronized void stopTracking() {
		NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
		// Marks are kept after stopping, so the passed count stays readable.
		trackedDanger = null;
	}
	
	public MultipleNotificationMode getMode() {
		return mode;
	}
	
	public void setMode(MultipleNotificationMode mode) {
		this.mode = mode;
	}
	
	public boolean isTracking() {
		return trackedDanger != null;
	}
	
	public Danger getTrackedDanger() {
		return trackedDanger;
	}
	
	public synchronized int getPassedMarkCount() {
		
		try {
			if (marks.size() > 0) {
				// Three stored marks mean 2 passed marks, because the starting mark is excluded.
				return marks.size() - 1;
			}
		} catch (Exception ex) {
			LogWriter.logException(ex);
		}
		
		return 0;
	}
	
	/*
        Observer
     */
	@Override
	public void update(Observable o, Object arg) {
		this.handleLocationDidChange();
	}
	
	private synchronized void handleLocationDidChange() {
		
		try {
			if (trackedDanger == null) {
				return;
			}
			
			Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
			if (location == null) {
				return;
			}
			
			double distanceToDanger = location.getCoordinate().distanceTo(trackedDanger.getCoord());
			MultipleNotificationMark mark = new MultipleNotificationMark(distanceToDanger, location.getSpeed(), new Date());
			
			// A mark is stored only when the mode reports a notice, so marks holds the start plus
			// one entry per notice.
			boolean needsToSendNow = mode.checkWithCurrentMark(mark, marks);
			if (!needsToSendNow) {
				return;
			}
			
			marks.add(mark);
			NotificationCenter.getInstance().postNotification("MultipleNotificationTrackerDidPassMark", this);
			
		} catch (Exception ex) {
			LogWriter.logException(ex);
		}
	}
	
}
