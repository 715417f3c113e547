package com.draberel.antiradarbasemodule.logic.trips.filters;

import com.draberel.antiradarbasemodule.logic.trips.TripCoordinateReading;

/**
 * Rejects a reading whose timestamp is more than maximumTimeInterval away from the previous
 * reading. The default is 120000 ms.
 */
public class TimeTripCoordinateFilter implements TripCoordinateFilter
{
    private TripCoordinateReading lastReading;
    private long maximumTimeInterval = 2 * 60 * 1000; // in ms

    /***
     *
     * @return maximum time interval in milliseconds to be returned as TRUE
     */
    public long getMaximumTimeInterval() {
        return maximumTimeInterval;
    }

    /**
     *
     * @param maximumTimeInterval - maximum time interval in milliseconds to be returned as TRUE
     */
    public void setMaximumTimeInterval(long maximumTimeInterval) {
        this.maximumTimeInterval = maximumTimeInterval;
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
            // abs() treats out-of-order timestamps like forward gaps. A gap of exactly 120000 ms
            // still passes.
            long timeDistance = Math.abs(reading.getDate().getTime() - lastReading.getDate().getTime()); // in milliseconds

            if (timeDistance > getMaximumTimeInterval())
            {
                result = false;
            }
        }
        // The reference is replaced even on rejection. The reading after a long gap becomes the
        // new baseline, so the next one can pass.
        lastReading = reading;
        return result;
    }

    @Override
    public void clearState() {
        lastReading = null;
    }
}
