/*
 * Returns the constructor value whatever the speed is, and getValue exposes that value.
 */
package com.draberel.antiradarbasemodule.logic.tracking.speed_function;

public class StaticSpeedFunction extends SpeedFunction {
	
	double value;
	
	public StaticSpeedFunction(double value) {
		this.value = value;
	}
	
	public double getValue() {
		return this.value;
	}
	
	public double resultForSpeed(double speed) {
		return value;
	}
	
}
