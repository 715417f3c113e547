/*
 * Shows trip start and stop buttons and forwards each click to the TripControlListener given to
 * newFragment.
 */
package com.draberel.antiradarbasemodule.ui.fragment.Info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;

public class TripControlFragment extends DefaultInfoFragment {

    private TextView startButton;
    private TextView stopButton;

    /**
     * A plain field set only by newFragment and not saved in the arguments. An instance made
     * through the no-arg constructor has none, and the null checks in the click handlers then
     * ignore taps.
     */
    private TripControlListener controlListener;

    public static TripControlFragment newFragment(TripControlListener tripControlListener) {
        TripControlFragment result = new TripControlFragment();
        result.controlListener = tripControlListener;
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trip_control, container, false);

        startButton = rootView.findViewById(R.id.tripStartButton);
        stopButton = rootView.findViewById(R.id.tripStopButton);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controlListener != null) {
                    controlListener.onTripStart();
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controlListener != null) {
                    controlListener.onTripStop();
                }
            }
        });

        // Must run after both buttons are found, because setTextColor writes to them.
        updateColor();
        return rootView;
    }

    @Override
    public void setTextColor(int color) {
        startButton.setTextColor(color);
        stopButton.setTextColor(color);
    }

    /**
     * Implemented by the host, which starts or ends the trip and then replaces this panel.
     */
    public interface TripControlListener {
        void onTripStart();

        void onTripStop();
    }
}
