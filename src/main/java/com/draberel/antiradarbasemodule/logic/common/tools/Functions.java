/*
 * Angle helpers for headings between coordinates and for comparing bearings in degrees.
 * headingInDegrees converts its inputs to radians, calls headingInRadians for the initial
 * great-circle bearing and converts the result back, giving a value in [0, 360).
 */
package com.draberel.antiradarbasemodule.logic.common.tools;

public class Functions {

	// результаты в радианах
	static public double headingInRadians(double lat1, double lon1, double lat2, double lon2) {
		// This is the initial-bearing formula on a sphere; the inputs must already be in radians.
		double y = Math.sin(lon2 - lon1) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1);

		double heading = Math.atan2(y, x);
		if(heading < 0)                   // Correct for heading between -pi and pi
		{
			heading = 2 * Math.PI + heading;    // instead of -pi to pi do 0 to 2*pi
		}

		return heading;
	}

	// результаты в градусах
	static public double headingInDegrees(double lat1, double lon1, double lat2, double lon2) {
		double lat1Ra = Math.toRadians(lat1);
		double lon1Ra = Math.toRadians(lon1);
		double lat2Ra = Math.toRadians(lat2);
		double lon2Ra = Math.toRadians(lon2);

		double headingInRa = headingInRadians(lat1Ra, lon1Ra, lat2Ra, lon2Ra);
		return Math.toDegrees(headingInRa);
	}
	
	/**
	 * This gives the smaller gap between two bearings, so 350 and 10 give 340, which folds to 20,
	 * assuming inputs in [0, 360).
	 */
	static public double angleDivergence(double a1, double a2) {
		double min = Math.min(a1, a2);
		double max = Math.max(a1, a2);
		
		double dif = max - min;
		if (dif > 180) {
			dif = 360 - dif;
		}
		return dif;
	}

	/**
	 * This maps an angle into (-180, 180]: 270 becomes -90 and -180 becomes 180.
	 */
	static public double normalize180(double angle) {
		double result = angle;
		while (result <= -180) {
			result = 360 + result;
		}
		while (result > 180) {
			result = result - 360;
		}
		return result;
	}

	/**
	 * This maps an angle into [0, 360): -30 becomes 330 and 360 becomes 0, with one loop pass per
	 * full turn.
	 */
	static public double normalize360(double angle) {
		double result = angle;
		while (result < 0) {
			result = 360 + result;
		}
		while (result >= 360) {
			result = result - 360;
		}
		return result;
	}
	
	/**
	 * This gives the opposite bearing: 90 gives 270, 200 gives 20, and exactly 180 gives 360.
	 */
	static public double reverseAngle(double angle) {
		if (angle > 180) {
			return angle - 180;
		}
		return angle + 180;
	}

}
