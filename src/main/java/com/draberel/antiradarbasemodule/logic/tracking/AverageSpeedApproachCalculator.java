package com.draberel.antiradarbasemodule.logic.tracking;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.location.Location;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Calculates the progress of the user through an average speed section.<br>
 *
 * When the AverageSpeedTracker starts tracking, the SpeedCameraEnd danger linked to the tracked SpeedCamera
 * is looked up via Danger.getAverageSpeedRelationDanger, and a timer is started that runs every two seconds.<br>
 *
 * On each run the current position is taken from the location manager. If it has changed, the distance between
 * the last and current positions is added to the passed distance and the last position is updated. The progress
 * is then recalculated as passedDistance / (passedDistance + remainingDistance), where remainingDistance is the
 * distance from the current position to the end of the section, and subscribers are notified.<br>
 *
 * @see AverageSpeedTracker - posts the start and stop tracking notifications handled here.
 * @see "Danger.getAverageSpeedRelationDanger" - used to find the SpeedCameraEnd danger linked to the SpeedCamera.
 * @see #startAverageSpeedSection(Coord) - starts the calculation.
 * @see #notifyApproachDidChange() - posts "AverageSpeedApproachCalculatorDidChange" on every update.
 */
public class AverageSpeedApproachCalculator implements Observer
{
	private AverageSpeedTracker averageSpeedTracker;


    private Timer locationPollTimer;
    private Coord lastCoordinate;
    private double passedDistance;
    private Coord endCameraCoord;
    private float approach;


	public AverageSpeedApproachCalculator(AverageSpeedTracker averageSpeedTracker)
    {
        this.averageSpeedTracker = averageSpeedTracker;
    }

    public void startObserving()
	{
		startObservingAverageSpeedSection();
	}

	public void stopObserving()
	{
		finishAverageSpeedSection();
		stopObservingAverageSpeedSection();
	}

    public float getApproach() {
		return approach;
    }

	@Override
	public void update(Observable o, Object arg) {
    	String notification = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
		switch( notification )
		{
			case "AverageSpeedTrackerDidStartTracking":
				averageSpeedTrackerDidStart();
				break;
			case "AverageSpeedTrackerDidStopTracking":
				averageSpeedTrackerDidStop();
				break;
		}
	}

	private synchronized void startAverageSpeedSection( Coord endCameraCoord )
	{
		// Ends any running section first, so its timer is cancelled before a new one is created
		// and does not keep polling against the old end point.
		finishAverageSpeedSection();

		this.endCameraCoord = endCameraCoord;
		// The starting position becomes the reference point; distance only starts counting from
		// the first poll after this.
		Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
		this.lastCoordinate = location.getCoordinate();
		startPollingLocation();
	}

    private synchronized void finishAverageSpeedSection()
    {
		// A non-null endCameraCoord marks an active section. The guard also keeps
		// stopPollingLocation from cancelling a timer that was never created.
		if(endCameraCoord == null) {
			return;
		}
		stopPollingLocation();
		endCameraCoord = null;
		passedDistance = 0d;
		lastCoordinate = null;
		approach = 0f;
    }

	private synchronized void calculate()
	{
		// A poll that was already running when the section finished does nothing.
		if( endCameraCoord == null ) return;
		Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
		Coord coordinate = location.getCoordinate();
		// Runs on the Timer's background thread, not on the thread that started the section.
		double distance = lastCoordinate.distanceTo( coordinate );
		// If the position has not moved, the progress is not recalculated and no notification is
		// posted.
		if( Math.abs( distance ) < 0.00000001 ) return; // ignore insignificant changes
		this.passedDistance += distance;
		this.lastCoordinate = coordinate;

		double remainingDistance = coordinate.distanceTo( endCameraCoord );
		// Example: 300 passed and 700 remaining give 0.3. At the end point the remaining distance
		// is 0, so the value becomes 1.
		this.approach = (float)( passedDistance / ( passedDistance + remainingDistance ) );
		notifyApproachDidChange();
	}

	private void averageSpeedTrackerDidStart()
	{
		Danger speedCamera = averageSpeedTracker.getSpeedCamera();
		speedCamera.getAverageSpeedRelationDanger( new Danger.LoadDangerHandler() {
			@Override
			public void onHandle( Danger danger ) {
				// If no end danger is linked, no section starts and the approach stays 0.
				if( danger == null ) return;
				startAverageSpeedSection( danger.getCoord() );
			}
		} );
	}

	private void averageSpeedTrackerDidStop()
	{
		finishAverageSpeedSection();
	}

    private void startPollingLocation()
    {
        locationPollTimer = new Timer();
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run() {
                calculate();
            }
        };

        // The first run is after 2 s, then every 2 s. With a fixed rate, runs that were delayed
        // are caught up.
        locationPollTimer.scheduleAtFixedRate( timerTask, 2000, 2000 );
    }

    private void stopPollingLocation()
    {
        // A cancelled Timer cannot be reused, so startPollingLocation always creates a new one.
        locationPollTimer.cancel();
        locationPollTimer = null;
    }

	private void startObservingAverageSpeedSection() {
		NotificationCenter.getInstance().addObserver("AverageSpeedTrackerDidStartTracking", this);
		NotificationCenter.getInstance().addObserver("AverageSpeedTrackerDidStopTracking", this);
	}

	private void stopObservingAverageSpeedSection() {
		NotificationCenter.getInstance().removeObserver("AverageSpeedTrackerDidStartTracking", this);
		NotificationCenter.getInstance().removeObserver("AverageSpeedTrackerDidStopTracking", this);
	}

	/*
		Оповещаем подписчиков через NotificationCenter об изменении прогресса прохождения участка.
	 */

	private void notifyApproachDidChange()
	{
		// The payload is null; subscribers read the value through getApproach.
		final String AverageSpeedApproachCalculatorDidChangeNotification = "AverageSpeedApproachCalculatorDidChange";
		NotificationCenter.getInstance().postNotification( AverageSpeedApproachCalculatorDidChangeNotification, null );

	}

}
