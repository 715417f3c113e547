/*
 * Fires one alert at 60% of the starting distance, and only for dangers that are at least 1000
 * away when tracking starts.
 */
package com.draberel.antiradarbasemodule.logic.tracking.multiple_notification;

import com.draberel.antiradarbasemodule.logic.danger.Danger;

import java.util.List;

/**
 * Mode which notifies user at DISTANCE
 */
public class DistanceMultipleNotificationMode implements MultipleNotificationMode {

	private double distance;
	
	@Override
	public boolean checkWithCurrentMark(MultipleNotificationMark mark, List<MultipleNotificationMark> marks) {
		// The alert is allowed only while only the first mark is stored; for example, a start of
		// 1500 gives 900.
		return marks.size() < 2 && mark.getDistance() < distance;
	}

	@Override
	public boolean checkWithDanger(Danger danger, MultipleNotificationMark mark) {
		
		if (mark.getDistance() >= 1000) {
			distance = mark.getDistance() * 0.6;
			return true;
		}
		
		return false;
	}
	
}
