/*
 * Holds the distance to the danger, the speed and the time of one location reading, all set only
 * by the constructor.
 */
package com.draberel.antiradarbasemodule.logic.tracking.multiple_notification;

import java.util.Date;

public class MultipleNotificationMark {
	
	private Date date;
	private double distance;
	private double speed;
	
	public MultipleNotificationMark(double distance, double speed, Date date) {
		this.date = date;
		this.distance = distance;
		this.speed = speed;
	}
	
	public Date getDate() {
		return date;
	}
	
	public double getDistance() {
		return distance;
	}
	
	public double getSpeed() {
		return speed;
	}
	
}
