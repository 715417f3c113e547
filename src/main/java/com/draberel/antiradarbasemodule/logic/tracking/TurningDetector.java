package com.draberel.antiradarbasemodule.logic.tracking;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.common.tools.Functions;
import com.draberel.antiradarbasemodule.logic.location.Location;

import java.util.ArrayList;

/**
 * Polls the course every pollTimeInterval ms and posts TurningDetectorDidDetectTurning when the
 * course changes by at least minimumTurningDelta, either within the time a turn takes at the
 * current speed or across the whole kept sample.
 */
public class TurningDetector {
    /**
     Если при повороте любые будет изменение курса на данный угол, то можно считать, что поворот осуществляется.
     */
    private double minimumTurningDelta = 60;
    /**
     Минимальная скорость проезда поворота. По ней вычисляется время, за которое автомобиль
     проходит поворот.
     */
    private double minimumTurningPassSpeed = 5;
    /**
     Максимальная скорость проезда поворота. По ней вычисляется наибольший размер выборки измерений.
     */
    private double maximumTurningPassSpeed = 90;

    /**
     Интервал через которое осуществляется запрос LocationManager на предмет наличия новых данных.
     */
    private long pollTimeInterval = 500;

    /**
     Измерения курса. Если изменение курса достигает minimumTurningDelta, то будет послано сообщение,
     если нет, то самое старое измерение удаляется, когда выборка достигает размера для максимальной
     скорости проезда поворота.
     */
    private ArrayList<Double> courseMeasurings;
    private ScheduledResult pollTimer;

    public double getMaximumTurningPassSpeed() {
        return maximumTurningPassSpeed;
    }

    public void setMaximumTurningPassSpeed(double maximumTurningPassSpeed) {
        this.maximumTurningPassSpeed = maximumTurningPassSpeed;
    }

    public double getMinimumTurningDelta() {
        return minimumTurningDelta;
    }

    public void setMinimumTurningDelta(double minimumTurningDelta) {
        this.minimumTurningDelta = minimumTurningDelta;
    }

    public double getMinimumTurningPassSpeed() {
        return minimumTurningPassSpeed;
    }

    public void setMinimumTurningPassSpeed(double minimumTurningPassSpeed) {
        this.minimumTurningPassSpeed = minimumTurningPassSpeed;
    }

    public long getPollTimeInterval() {
        return pollTimeInterval;
    }

    public void setPollTimeInterval(long pollTimeInterval) {
        this.pollTimeInterval = pollTimeInterval;
    }

    public synchronized void startDetecting() {
        courseMeasurings = new ArrayList<>();
        startPollingLocationManager();
    }

    /**
     * The timer is cancelled before the list is nulled. A run that starts after this sees a null
     * list and returns.
     */
    public synchronized void stopDetecting() {
        stopPollingLocationManager();
        courseMeasurings = null;
    }

    private synchronized void startPollingLocationManager() {
        LogWriter.log("TurningDetector: Timer Start");
        // pollTimeInterval is read here only for the timer. Changing it later also changes the
        // window sizes in recordMeasuring, but not the period of a running timer.
        pollTimer = ScheduledExecutor.schedule(
                new Runnable() {
                    @Override
                    public void run() {
                        recordMeasuring();
                    }
                }, 0, pollTimeInterval);
    }

    private synchronized void stopPollingLocationManager() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    private synchronized void recordMeasuring() {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location == null) {
            return;
        }
        if (courseMeasurings == null) {
            return;
        }
        Double course = location.getCourse();
        courseMeasurings.add(course);

        // Speed is clamped to [5, 90] km/h. Worked values at 500 ms polls: 5 km/h is 3720 ms, so 7
        // samples; 10 km/h is 7200 ms, so 14; 90 km/h is 62880 ms, so 125. pollTimeInterval must
        // be nonzero.
        long passMeasuringCount = (long)turningPassTimeIntervalForSpeed(
                Math.max(Math.min(location.getSpeed(), maximumTurningPassSpeed), minimumTurningPassSpeed)
        ) / pollTimeInterval;
        // Nothing is compared until the list holds more than passMeasuringCount entries. Index
        // size - passMeasuringCount is that many polls before the newest one.
        if (courseMeasurings.size() > passMeasuringCount) {
            boolean representsTurningWithFirstIndex =
                    measuresRepresentsTurningWithFirstIndex((int)(courseMeasurings.size() - passMeasuringCount));
            // Поворот проверяется как за время проезда при текущей скорости, так и за всю выборку
            if (representsTurningWithFirstIndex ||
                    measuresRepresentsTurningWithFirstIndex(0)) {
                notifyDetectedTurning();
                // Checked again because a handler of the notification may call stopDetecting on
                // this thread during the post, which sets the list to null. The lock is reentrant.
                if (courseMeasurings != null)
                    courseMeasurings.clear();
            } else {
                long maxPassMeasuringCount = (long)turningPassTimeIntervalForSpeed(maximumTurningPassSpeed) / pollTimeInterval;
                // The list grows by one per poll, so trimming at exactly max + 1 keeps it at 126
                // entries at the defaults, provided the maximum speed and poll interval stay
                // unchanged while running.
                if (courseMeasurings.size() == maxPassMeasuringCount + 1) {
                    courseMeasurings.remove(0);
                }
            }
        }
    }

    private boolean measuresRepresentsTurningWithFirstIndex(int index) {
        Double measuring = courseMeasurings.get(index);
        return Functions.angleDivergence(courseMeasurings.get(courseMeasurings.size() - 1), measuring)
                >= minimumTurningDelta;
    }

    private void notifyDetectedTurning() {
        NotificationCenter.getInstance().postNotification("TurningDetectorDidDetectTurning", this);
    }

    private long turningPassTimeIntervalForSpeed(double speed) {
        // Approximate time in milliseconds to pass a turn, linear in speed

        speed = speed * 1000 / 3600; // km/h to m/s
        // 2.777... m/s is 10 km/h, so 10 km/h maps to 7.2 s. Each further m/s adds 2.5056 s, and 0
        // km/h still gives 240 ms.
        double returnValue = (7.2 + 2.5056 * (speed - 2.7777777777777777));
        returnValue = returnValue * 1000;
        return (long)returnValue;
    }

}
