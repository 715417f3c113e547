/*
 * Shows the app's status text, with a progress spinner while the app state is waiting, and makes
 * the text tappable. With Play Services location, a tap starts a location-check service.
 * Otherwise, two known GPS messages are handed to AppPermissions.showGpsSettings and any other
 * message clears the click handler. The last message is stored so a view created later shows it.
 */
package com.draberel.antiradarbasemodule.ui.fragment.Info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.AppPermissions;

public class LogFragment extends DefaultInfoFragment {
    private TextView logTextView;
    private TextView logDetailsTextView;
    private ProgressBar activityView;

    /**
     * The last text passed to update, replayed from onCreateView so a message set before the view
     * exists still appears.
     */
    private String lastMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_log, container, false);

        logTextView = (TextView) rootView.findViewById(R.id.textViewRadarInfoLog);
        logDetailsTextView = (TextView) rootView.findViewById(R.id.textViewRadarInfoLogSubText);

        activityView = (ProgressBar) rootView.findViewById(R.id.progressBarRadarInfoLog);

        update(lastMessage);
        updateColor();

        return rootView;
    }

    public void update(String message) {
        lastMessage = message;
        if (!isAdded()) {
            return;
        }

        // The spinner is visible only while the app state reports waiting.
        final boolean activityViewHidden = !AntiRadarSystem.getInstance().getAppState().isWaiting();
        activityView.setVisibility(activityViewHidden ? View.GONE : View.VISIBLE);
        // The details line is hidden on every update.
        logDetailsTextView.setVisibility(View.GONE);
        logTextView.setText(message);

        // For null the text is cleared and the click setup below is skipped.
        if (message == null) {
            return;
        }

        if (AntiRadarSystem.getInstance().getSettings().isGooglePlayServicesLocation()) {
            // In this mode every non-null message gets the same handler, whatever its text.
            logTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AntiRadarSystem.getInstance().startService("com.draberel.antiradar.checkLocationService");
                }
            });
        } else {
            showLocationSettingsIntentOnClick(message);
        }
    }

    private void showLocationSettingsIntentOnClick(String message) {
        // Matches the exact localized resource strings, so any other wording falls through to
        // clearing the listener.
        if (message.equals(getString(R.string.GPS_only_network_enabled_message))) {
            AppPermissions.showGpsSettings(getActivity(), logTextView, AppPermissions.HIGH_ACCURACY_NEEDED);
        } else if (message.equals(getString(R.string.GPS_disabled))) {
            AppPermissions.showGpsSettings(getActivity(), logTextView, AppPermissions.GPS_DISABLED);
        } else {
            logTextView.setOnClickListener(null);
        }
    }

    @Override
    public void setTextColor(int color) {
        logTextView.setTextColor(color);
        logDetailsTextView.setTextColor(color);
    }
}
