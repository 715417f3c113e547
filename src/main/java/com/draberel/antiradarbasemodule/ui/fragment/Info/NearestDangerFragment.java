/*
 * Shows the nearest danger: its name, rendered from a text structure built in a screen-message
 * context; its distance from the current location; and its icon. The last danger passed in is kept
 * and replayed when the view is created, so a danger given before attach still shows.
 */
package com.draberel.antiradarbasemodule.ui.fragment.Info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.audio_service.danger_text_construction.DangerTextContext;
import com.draberel.antiradarbasemodule.logic.audio_service.text_parts.StringGenerator;
import com.draberel.antiradarbasemodule.logic.audio_service.text_parts.Text;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.tools.Formatter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.location.Location;

public class NearestDangerFragment extends DefaultInfoFragment {
    private TextView distanceTextView;
    private TextView dangerNameTextView;
    private ImageView nearestDangerImageView;

    /**
     * Replayed from onCreateView. It is stored even when the view does not exist yet.
     */
    private Danger lastDanger;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nearest_danger, container, false);

        distanceTextView = (TextView) rootView.findViewById(R.id.textViewRadarInfoNearestDangerDistance);
        dangerNameTextView = (TextView) rootView.findViewById(R.id.textViewRadarInfoNearestDangerName);
        nearestDangerImageView = (ImageView) rootView.findViewById(R.id.imageViewRadarInfoNearestDanger);

        updateColor();
        updateWithDanger(lastDanger);
        return rootView;
    }

    public void updateWithDanger(Danger danger) {
        lastDanger = danger;
        // A null danger leaves whatever was shown before on screen.
        if (!isAdded() || danger == null) {
            return;
        }

        updateNearestDangerName(danger);
        updateNearestDangerDistance(danger);
        updateNearestDangerIcon(danger);
    }

    private void updateNearestDangerName(Danger nearestDanger) {
        // Next-danger is switched off on the screen context before the Text is constructed from
        // the danger. The string comes from StringGenerator rather than a resource.
        DangerTextContext dangerContext = DangerTextContext.screenMessageContext();
        dangerContext.setNextDanger(false);

        Text text = new Text();
        text.constructForDanger(nearestDanger, 0.0, dangerContext);

        String dangerName = StringGenerator.stringForText(text);

        // The size is set on every update, in scaled pixels by TextView's default unit.
        dangerNameTextView.setTextSize(25);
        dangerNameTextView.setText(dangerName);
    }

    private void updateNearestDangerDistance(Danger danger) {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();

        // Without a location fix or a host activity the distance is blanked, while the name and
        // icon still update.
        if (location == null || getActivity() == null) {
            distanceTextView.setText("");
            return;
        }

        // Measures from the current fix's coordinate to the danger's coordinate, and Formatter
        // turns the number into localized text.
        double distance = location.getCoordinate().distanceTo(danger.getCoord());
        String distanceText = Formatter.distanceToString(getActivity(), distance);
        distanceTextView.setText(distanceText);
    }

    private void updateNearestDangerIcon(Danger danger) {
        int imageID = danger.getImage();
        try {
            // Resource id 0 means no image, so the view is cleared to transparent rather than left
            // with a previous danger's icon.
            if (imageID == 0) {
                nearestDangerImageView.setImageResource(android.R.color.transparent);
            } else {
                nearestDangerImageView.setImageResource(imageID);
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    @Override
    public void setTextColor(int color) {
        distanceTextView.setTextColor(color);
        dangerNameTextView.setTextColor(color);
    }
}
