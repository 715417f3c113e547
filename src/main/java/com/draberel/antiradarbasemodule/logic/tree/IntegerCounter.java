/*
 * Mutable int counter starting at zero; advanceByDelta also accepts negative deltas, and both
 * updates wrap on overflow.
 */
package com.draberel.antiradarbasemodule.logic.tree;

/**
 * Simple counting container
 */
public class IntegerCounter {
	
	private int count = 0;
	
	public int getCount() {
		return count;
	}
	
	public void increment() {
		count += 1;
	}
	
	public void advanceByDelta(int delta) {
		count += delta;
	}
	
}
