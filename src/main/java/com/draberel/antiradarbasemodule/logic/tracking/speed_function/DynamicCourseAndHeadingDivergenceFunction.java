/*
 * Returns 11.25 for every speed; the middle-range slope term is multiplied by zero.
 */
package com.draberel.antiradarbasemodule.logic.tracking.speed_function;

public class DynamicCourseAndHeadingDivergenceFunction extends SpeedFunction {

	@Override
	public double resultForSpeed(double speed) {
		if (speed <= 60) {
			return 3.75 * 3;
		} else if (speed >= 150) {
			return 3.75 * 3;
		} else {
			return 3.75 * 3 + (speed - 60) * (0);
		}
	}

}
