package com.draberel.antiradarbasemodule.logic.trips.filters;

import com.draberel.antiradarbasemodule.logic.trips.TripCoordinateReading;

import java.util.ArrayList;
import java.util.List;

/**
 * Accepts a reading only when every filter accepts it. Every filter sees every reading, since
 * each one keeps its own state.
 */
public class MultipleTripCoordinateFilter implements TripCoordinateFilter
{
    private List<TripCoordinateFilter> filters = new ArrayList<>();

    /**
     * Time filter (120 s) and distance filter (200 m / 100 m) with their defaults.
     */
    public static MultipleTripCoordinateFilter defaultFilter()
    {
        MultipleTripCoordinateFilter filter = new MultipleTripCoordinateFilter();
        filter.filters.add(new TimeTripCoordinateFilter());
        filter.filters.add(new DistanceTripCoordinateFilter());
        return filter;
    }

    @Override
    public boolean checkCoordinateWithReading(TripCoordinateReading reading)
    {
        boolean result = true;
        for (TripCoordinateFilter filter : filters)
        {
            if (!filter.checkCoordinateWithReading(reading))
            {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void clearState()
    {
        for (TripCoordinateFilter filter : filters)
        {
            filter.clearState();
        }
    }
}
