/*
 * Keeps a sliding window of speed samples and reports when their mean reaches _ethalonSpeed. The
 * window must first hold at least _enougeValuesCountForTest samples; below the target the oldest
 * sample is dropped, so the window stays at that size.
 */
package com.draberel.antiradarbasemodule.logic.tracking;

import java.util.ArrayDeque;

public class TestSpeed {
    private ArrayDeque<Double> _testSpeedQueue = new ArrayDeque<Double>();
    private double _ethalonSpeed;
    private int _enougeValuesCountForTest;

    public TestSpeed(int enougeValuesCountForTest, double ethalonSpeed) {
        super();
        _enougeValuesCountForTest = enougeValuesCountForTest;
        _ethalonSpeed = ethalonSpeed;
    }

    private boolean isEnougeForTestSpeed() {
        if (_testSpeedQueue == null)
            return false;
        return _testSpeedQueue.size() >= _enougeValuesCountForTest;
    }

    /**
     * An empty window yields 0 rather than dividing by zero.
     */
    public double getAverageSpeed() {

        if (_testSpeedQueue == null || _testSpeedQueue.size() == 0)
            return 0;

        double sum = 0;
        for (double d : _testSpeedQueue) {
            sum += d;
        }
        return sum / _testSpeedQueue.size();
    }

    /**
     * Example with a count of 3 and _ethalonSpeed 10: samples 8, 9, 12 average 9.67, so 8 is
     * dropped; adding 11 gives 9, 12, 11 averaging 10.67, which returns true. A true result leaves
     * the window full until clear is called.
     */
    public boolean isTestSpeedDone(double speed) {
        _testSpeedQueue.add(speed);

        if (isEnougeForTestSpeed()) {
            double averageTestSpeed = getAverageSpeed();

            if (averageTestSpeed >= _ethalonSpeed)
                return true;

            // poll drops the oldest sample, because add appends at the tail.
            _testSpeedQueue.poll();
        }

        return false;
    }

    public void clear() {
        _testSpeedQueue.clear();
    }

}
