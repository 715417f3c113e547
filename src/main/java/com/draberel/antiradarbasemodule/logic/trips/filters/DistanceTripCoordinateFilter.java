package com.draberel.antiradarbasemodule.logic.trips.filters;

import com.draberel.antiradarbasemodule.logic.trips.TripCoordinateReading;

/**
 * Accepts a reading that is close to either the previous reading or the last accepted one. The
 * first reading after construction or clearState() is always accepted.
 */
public class DistanceTripCoordinateFilter implements TripCoordinateFilter
{
    private TripCoordinateReading lastReading;
    private TripCoordinateReading lastValidReading;

    private double maximumDistanceFromValidReading = 200.0; // Distance between current and last valid readings. Will accept if reading distance is less or equals that value
    private double maximumDistanceFromInvalidReading = 100.0; // Distance between current and any (valid or invalid) readings. Will accept if distance is less or equals that value

    public double getMaximumDistanceFromValidReading() {
        return maximumDistanceFromValidReading;
    }

    public void setMaximumDistanceFromValidReading(double maximumDistanceFromValidReading) {
        this.maximumDistanceFromValidReading = maximumDistanceFromValidReading;
    }

    public double getMaximumDistanceFromInvalidReading() {
        return maximumDistanceFromInvalidReading;
    }

    public void setMaximumDistanceFromInvalidReading(double maximumDistanceFromInvalidReading)
    {
        this.maximumDistanceFromInvalidReading = maximumDistanceFromInvalidReading;
    }

    /***
     * Сохраняет ссылку на объект с предыдущими данными. В зависимости алгоритма записывает ссылку на промежуточные данные. После возвращает true.
     * Если зависимость не выполнилась, возвращает false
     *
     * @param reading Latest reading to be checked
     * @return true if ok, false - if fail
     */
    @Override
    public boolean checkCoordinateWithReading(TripCoordinateReading reading)
    {
        boolean result = true;
        if (lastReading != null)
        {
            double distance1 = lastReading.getCoordinate().distanceTo(reading.getCoordinate()); // between valid (or invalid) previous and current reading
            // lastValidReading cannot be null here. The first reading is always accepted, so both
            // fields are set together on that call.
            double distance2 = lastValidReading.getCoordinate().distanceTo(reading.getCoordinate()); // between valid previous and current reading

            // Either limit is enough to accept a reading, and it is rejected only when both are
            // exceeded. Example: 150 from the previous reading and 180 from the last valid one
            // passes through the 200 limit.
            if (!(distance1 <= getMaximumDistanceFromInvalidReading() || distance2 <= getMaximumDistanceFromValidReading()))
            {
                result = false;
            }
        }

        // The previous reading advances even on rejection. A run of rejected readings close to
        // each other can therefore be accepted again through the 100 limit.
        lastReading = reading;
        if (result)
        {
            lastValidReading = reading;
        }

        return result;
    }

    @Override
    public void clearState() {
        lastReading = null;
        lastValidReading = null;
    }
}
