/*
 * Shows average speed, maximum speed, distance and trip time read from a shared TrackStatistic,
 * plus a fixed hint line. A long press on the root view goes to an OnTouchListener. Both the
 * statistic and the listener are injected through newFragment. Each missing value, or a missing
 * host activity, shows "--". The owner calls update after statistics change, since nothing here
 * listens for changes.
 */
package com.draberel.antiradarbasemodule.ui.fragment.Info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.tools.Formatter;
import com.draberel.antiradarbasemodule.logic.trips.TrackStatistic;

public class TripStatisticFragment extends DefaultInfoFragment {
    private TextView averageSpeedTextView;
    private TextView distanceTextView;
    private TextView maxSpeedTextView;
    private TextView tripTimeTextView;

    private TextView noTripDetailsTextView;

    /**
     * Shown in place of a value that is null, or when there is no activity for resources.
     */
    private static final String NO_VALUE_TEXT = "--";

    /**
     * Read fresh on every update, so the owner's copy and this view always use the same object.
     */
    private TrackStatistic stat;

    private OnTouchListener touchListener;

    public static TripStatisticFragment newFragment(TrackStatistic stat, OnTouchListener touchListener) {
        TripStatisticFragment result = new TripStatisticFragment();
        result.stat = stat;
        result.touchListener = touchListener;
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trip_statistic, container, false);

        averageSpeedTextView = (TextView) rootView.findViewById(R.id.textViewRadarInfoTripStatisticAverageSpeed);
        distanceTextView = (TextView) rootView.findViewById(R.id.textViewRadarInfoTripStatisticDistance);
        maxSpeedTextView = (TextView) rootView.findViewById(R.id.textViewRadarInfoTripStatisticMaxSpeed);
        tripTimeTextView = (TextView) rootView.findViewById(R.id.textViewRadarInfoTripStatisticTripTime);

        // Returns true, consuming the long press, only when a listener exists. Otherwise it
        // returns false and the event goes on to normal handling.
        rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (touchListener == null) {
                    return false;
                }
                touchListener.onLongTouch();
                return true;
            }
        });

        noTripDetailsTextView = (TextView) rootView.findViewById(R.id.tripStatisticNoTripDetails);

        // update needs the views found above, and updateColor needs them too, including the hint
        // view.
        update();
        updateColor();

        return rootView;
    }

    public void update() {
        // Skipped before attach, because onCreateView calls update itself once the views exist.
        if (!isAdded()) {
            return;
        }
        // The hint is reset on each update, even when no statistic is set.
        noTripDetailsTextView.setText(R.string.TripViewTripHintControl);

        // With no statistic the four value views keep their layout defaults.
        if (stat == null) {
            return;
        }

        Double averageSpeed = stat.getAverageSpeed();
        Double maxSpeed = stat.getMaxSpeed();
        Double distance = stat.getDistance();
        Long tripTime = stat.getTrackTime();

        averageSpeedTextView.setText(getSpeedText(averageSpeed));
        maxSpeedTextView.setText(getSpeedText(maxSpeed));
        distanceTextView.setText(getDistanceText(distance));
        tripTimeTextView.setText(getTimeText(tripTime));
    }

    private String getSpeedText(Double value) {
        if (value == null || getActivity() == null) {
            return NO_VALUE_TEXT;
        }

        String kilometerPerHourText = getActivity().getString(R.string.KilometersPerHour);
        // Truncates rather than rounds. For example, 57.9 becomes 57, followed by the localized
        // KilometersPerHour text.
        int result = value.intValue();
        return String.format("%d %s", result, kilometerPerHourText);
    }

    private String getDistanceText(Double value) {
        if (value == null || getActivity() == null) {
            return NO_VALUE_TEXT;
        }

        // Units and rounding come from Formatter.distanceToString.
        return Formatter.distanceToString(getActivity(), value);
    }

    private String getTimeText(Long value) {
        if (value == null || getActivity() == null) {
            return NO_VALUE_TEXT;
        }
        return Formatter.timeIntervalToString(getActivity(), value, false);
    }

    @Override
    public void setTextColor(int color) {
        averageSpeedTextView.setTextColor(color);
        distanceTextView.setTextColor(color);
        maxSpeedTextView.setTextColor(color);
        tripTimeTextView.setTextColor(color);
        // The hint line follows the same day or night text color as the values.
        noTripDetailsTextView.setTextColor(color);
    }

    public interface OnTouchListener {
        void onLongTouch();
    }
}
