/*
 * Maps a speed to a value; subclasses define the mapping.
 */
package com.draberel.antiradarbasemodule.logic.tracking.speed_function;

public abstract class SpeedFunction {
	public abstract double resultForSpeed(double speed);
}
