/*
 * Turns GPS change notifications into distance progress. On each notification it measures the
 * distance from the previous coordinate to the current location and adds it to a foreground or
 * background counter, depending on the app state. When a counter reaches sendDistance, its whole
 * value goes to AchievementProgressSaver.addProgress as one progress change and the counter
 * resets. Nothing is counted until startMeasuring subscribes to "gps_data_did_change", and
 * stopMeasuring unsubscribes but keeps the counters and the last coordinate.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.Foreground;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.location.Location;

import java.util.Observable;
import java.util.Observer;

public class AchievementOdometer implements Observer
{
	private AchievementProgressSaver progressSaver;
	/**
	 * Threshold a counter must reach before it is reported, 1000 by default.
	 */
	private double sendDistance;
	private double foregroundDistance;
	private double backgroundDistance;
	/**
	 * Null until the first location arrives. The first fix only sets the baseline and adds no
	 * distance.
	 */
	private Coord previousCoordinate;
	
	public AchievementOdometer(AchievementProgressSaver progressSaver) 
	{
		super();
		this.progressSaver = progressSaver;
		sendDistance = 1000;
	}

	public AchievementProgressSaver getProgressSaver() 
	{
		return progressSaver;
	}
	
	public double getSendDistance() 
	{
		return sendDistance;
	}

	public void setSendDistance(double sendDistance) 
	{
		this.sendDistance = sendDistance;
	}

	public void startMeasuring() 
	{
		NotificationCenter.getInstance().addObserver("gps_data_did_change", this);	
	}

	public void stopMeasuring() 
	{
		NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);	
	}

	@Override
	public void update(Observable observable, Object data) 
	{
		processMeasure();
	}

	private void processMeasure() 
	{
		Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
		if (location == null)
		{
			return;
		}

		// Example with sendDistance 1000 and steps of 400: the counter goes 400, 800, 1200, then
		// 1200 is reported and the counter returns to 0. No distance is lost, because the whole
		// value is sent and not just 1000.
		if (previousCoordinate != null)
		{
			double distance = previousCoordinate.distanceTo(location.getCoordinate());
			// Foreground and background distance build up in separate counters, so each report
			// carries only one kind of distance.
			if (Foreground.get().isBackground())
			{
				backgroundDistance += distance;
				if (backgroundDistance >= sendDistance)
				{
					AchievementProgress achievementProgressChange = new AchievementProgress(0, backgroundDistance, 0, 0, 0, false);
					progressSaver.addProgress(achievementProgressChange);
					backgroundDistance = 0;
				}
			}
			else
			{
				foregroundDistance += distance;
				if (foregroundDistance >= sendDistance)
				{
					AchievementProgress achievementProgressChange = new AchievementProgress(foregroundDistance, 0, 0, 0, 0, false);
					progressSaver.addProgress(achievementProgressChange);
					foregroundDistance = 0;
				}
			}
		}
		// Updated on every fix with a location, so each step measures only the leg since the
		// previous notification.
		previousCoordinate = location.getCoordinate();
	}
	


	
}
