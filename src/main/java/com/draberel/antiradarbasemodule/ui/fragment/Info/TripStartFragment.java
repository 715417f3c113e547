/*
 * Shows one trip start button and forwards its click to the TripStartListener given to
 * newFragment.
 */
package com.draberel.antiradarbasemodule.ui.fragment.Info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;

public class TripStartFragment extends DefaultInfoFragment {
    private TextView startButton;

    /**
     * Set only by newFragment and not kept in the arguments, so without it the null check turns
     * clicks into no-ops.
     */
    private TripStartListener startListener;

    public static TripStartFragment newFragment(TripStartListener tripStartListener) {
        TripStartFragment result = new TripStartFragment();
        result.startListener = tripStartListener;
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trip_start, container, false);

        startButton = rootView.findViewById(R.id.tripStartButton);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (startListener != null) {
                    startListener.onTripStart();
                }
            }
        });

        // Called after startButton is found, because setTextColor needs it.
        updateColor();
        return rootView;
    }

    @Override
    public void setTextColor(int color) {
        startButton.setTextColor(color);
    }

    public interface TripStartListener {
        void onTripStart();
    }
}
