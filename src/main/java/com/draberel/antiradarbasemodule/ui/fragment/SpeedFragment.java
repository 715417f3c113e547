/*
 * Shows the current speed and the nearest danger's speed-limit sign and distance in a panel driven
 * by NotificationCenter events. The constructor and onResume register the fragment for GPS,
 * tracker-queue, speed-notifier and color-mode notifications. update() receives these on any
 * thread and posts the work to the main looper. There, color-mode changes restyle the panel,
 * speed-notifier events switch the background between the normal and the exceeding color, and all
 * other events refresh the speed text and the danger sign. Each refresh except the color one first
 * compares demoMode with the app's demo state, so only the panel whose flag matches the current
 * mode draws live data.
 */
package com.draberel.antiradarbasemodule.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.color_modes.ColorModeSwitcher;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.common.tools.Formatter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.user_danger_speed_limit.AccountDangerSpeedLimitManager;
import com.draberel.antiradarbasemodule.ui.activity.EditSpeedLimitActivity;
import com.draberel.antiradarbasemodule.ui.views.RoadSignView;

import java.util.Observable;
import java.util.Observer;

public class SpeedFragment extends Fragment implements Observer
{


    /**
     * View references are looked up in initUI and stay null until onCreateView runs, which is why
     * update() checks rootView before touching any of them.
     */
    private TextView textViewSpeed;
    private TextView textViewSpeedKMH;
    private TextView textViewNearestDangerDistance;
    private RoadSignView nearestRoadSignView;
    private View rootView;

    /**
     * The normal background, set by updateForColorMode for the current color mode; it stays 0
     * until that method runs while the fragment is added.
     */
    private int speedBackgroundColor;
    /**
     * The background shown while the speed tracker reports that the danger speed limit is
     * exceeded; it is read from resources on attach.
     */
    private int exceedingSpeedBackgroundColor;

    /**
     * Marks this panel as the demo-mode one. Speed, danger and background refreshes act only when
     * this equals the app's current demo state; for example, a panel with false skips them while
     * the demo runs.
     */
    public boolean demoMode = false;


    public SpeedFragment()
    {
        // Registration happens as soon as the fragment is constructed, before any view exists, so
        // notifications can arrive while rootView is still null.
        startObserving();
    }


    /**
     * The center keeps one observer a class, so the demo screen's panel takes this place; the
     * panel takes it back whenever it is shown again (onResume).
     */
    private void startObserving()
    {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().addObserver("NoGPSSignal", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueVisibleDangersDidChange", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);

        NotificationCenter.getInstance().addObserver("speedNotifierWillBeginTick", this);
        NotificationCenter.getInstance().addObserver("speedNotifierDidEndTick", this);
        NotificationCenter.getInstance().addObserver("speedNotifierDidStopTimer", this);
        NotificationCenter.getInstance().addObserver("ColorModeSwitcherColorModeDidChange", this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout must be inflated before initUI, which finds every view through rootView.
        rootView = inflater.inflate(R.layout.fragment_speed, container, false);
        initUI();
        return rootView;
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        initVars(context);
    }


    @Override
    public void onAttach(Activity activity)
    {
        // This overload covers platforms that never call the Context one; when both run, the same
        // color is simply read twice.
        super.onAttach(activity);
        initVars(activity);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        startObserving();
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
    }


    @Override
    public void update(final Observable o, final Object arg)
    {
        // The notification name is resolved on the calling thread; the view work below is posted
        // to the main thread because views may only be changed there.
        final String notification = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Events that arrive before the view is inflated are dropped; initUI draws the
                // current state once the view is created.
                if (rootView == null)
                    return;
                // Color-mode changes apply in either mode; every other event is handled only when
                // this panel's demoMode matches the app state.
                if (notification.equals("ColorModeSwitcherColorModeDidChange"))
                    updateForColorMode();
                else if (demoMode == AntiRadarSystem.getInstance().getAppState().isDemo())
                {
                    AntiRadarSystem.getInstance().getLocationManager().getLocation();
                    updateInfo(notification);
                }
            }
        });
    }


    private void initUI()
    {
        textViewSpeed = (TextView) rootView.findViewById(R.id.textViewSpeed);
        textViewSpeedKMH = (TextView) rootView.findViewById(R.id.textViewSpeedKMH);
        textViewNearestDangerDistance = (TextView) rootView.findViewById(R.id.textViewNearestDangerDistance);
        nearestRoadSignView = (RoadSignView) rootView.findViewById(R.id.viewNearestDangerSpeed);
        // The sign's edit click opens the speed-limit editor for the nearest danger.
        nearestRoadSignView.setOnClickForEditListener(new RoadSignView.OnClickForEditListener() {
            @Override
            public void onClickForEdit() {
                showEditSpeedLimitDialog();
            }
        });

        // An empty name falls through to the default branch of updateInfo, so speed and danger
        // info are filled in as soon as the view is built.
        updateInfo("");

        // The starting background comes from the tracker's current state, because the tick
        // notification that would set it may have fired before this view existed.
        if (demoMode == AntiRadarSystem.getInstance().getAppState().isDemo())
        {
            if (AntiRadarSystem.getInstance().getSpeedTracker().isExceedingDangerSpeedLimit())
                speedNotifierWillBeginTick();
            else
                speedNotifierDidEndTick();
        }

        // Applies the current color mode's text colors and sets the background to that mode's
        // normal color.
        updateForColorMode();
    }


    private void showEditSpeedLimitDialog()
    {
        try
        {
            Intent myIntent = new Intent(getActivity(), EditSpeedLimitActivity.class);
            // The editor receives whichever danger the queue holds as nearest at the moment of the
            // tap.
            myIntent.putExtra("dangerObject", AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger());
            getActivity().startActivity(myIntent);
        }
        catch (Exception e)
        {
            // Any exception from building or starting the intent is logged rather than thrown.
            LogWriter.logException(e);
        }
    }


    private void updateInfo(String notificationEvent)
    {
        // Tick events change only the background; every other name, including the empty one from
        // initUI, refreshes the speed and danger views.
        switch (notificationEvent)
        {
            case "speedNotifierWillBeginTick":
                speedNotifierWillBeginTick();
                break;

            case "speedNotifierDidEndTick":
            // Stopping the timer restores the normal background in the same way as the end of a
            // tick.
            case "speedNotifierDidStopTimer":
                speedNotifierDidEndTick();
                break;

            default:
                updateSpeed();
                updateNearestDangerInfo();
        }
    }


    private void updateSpeed()
    {
        // "--" stays when this panel does not match the demo state or no location is known.
        String strSpeed = "--";

        if (demoMode == AntiRadarSystem.getInstance().getAppState().isDemo())
        {
            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();

            // There are three cases: speeds at or above Config.MIN_SPEED_FOR_DISPLAY are
            // formatted, negative speeds show "--", and speeds from zero up to that minimum show
            // "0".
            if (location != null && location.getSpeed() >= Config.MIN_SPEED_FOR_DISPLAY)
                strSpeed = Formatter.speedToString(getActivity(), location.getSpeed(), false, false);
            else if (location != null && location.getSpeed() < 0.0)
                strSpeed = "--";
            else if (location != null && location.getSpeed() < Config.MIN_SPEED_FOR_DISPLAY)
                strSpeed = "0";
        }

        textViewSpeed.setText(strSpeed);
    }


    private void updateNearestDangerInfo()
    {
        Danger nearestDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        // Both the sign and the distance are hidden when there is no nearest danger.
        boolean shouldHide = (nearestDanger == null);

        if (shouldHide == false)
        {
            int speedLimit = nearestDanger.currentSpeedLimit();
            boolean speedControlDanger = (nearestDanger.getType() == DangerType.StaticCamera);
            boolean valuesNotSetForFlags = (nearestDanger.getFlags() == 0);

            // A zero limit hides the sign unless the danger is a StaticCamera with flags 0. For
            // example, a StaticCamera with limit 0 and flags 0 still shows, while one with limit 0
            // and nonzero flags, or any other type with limit 0, is hidden.
            if (speedLimit == 0 && (speedControlDanger == false || valuesNotSetForFlags == false))
                shouldHide = true;
        }

        // A panel that does not match the demo state also hides both views, even when a danger
        // exists.
        if (shouldHide == false && (demoMode == AntiRadarSystem.getInstance().getAppState().isDemo()))
        {
            updateNearestDangerSpeed(nearestDanger);
            updateNearestDangerDistance(nearestDanger);
            nearestRoadSignView.setVisibility(View.VISIBLE);
            textViewNearestDangerDistance.setVisibility(View.VISIBLE);
        }
        else
        {
            nearestRoadSignView.setVisibility(View.GONE);
            textViewNearestDangerDistance.setVisibility(View.GONE);
        }
    }


    private void updateNearestDangerDistance(Danger nearestDanger)
    {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();

        // The formatter needs getActivity(); without it or without a location, the distance text
        // is cleared, but the caller still makes the view visible.
        if (location != null && getActivity() != null)
        {
            // The distance from the current coordinate to the danger is passed unchanged to
            // Formatter.distanceToString.
            double distance = location.getCoordinate().distanceTo(nearestDanger.getCoord());

            String strDistance = Formatter.distanceToString(getActivity(), distance);
            textViewNearestDangerDistance.setText(strDistance);
        }
        else textViewNearestDangerDistance.setText("");
    }


    private void updateNearestDangerSpeed(Danger nearestDanger)
    {
        nearestRoadSignView.setValue(nearestDanger.currentSpeedLimit());
        // Edit mode is turned on only when AccountDangerSpeedLimitManager allows a correction for
        // this danger.
        nearestRoadSignView.setEditMode(AccountDangerSpeedLimitManager.isCorrectionAllowedForDanger(nearestDanger));
    }


    private void initVars(Context context)
    {
        // Only the exceeding color is loaded here; the normal color depends on the color mode and
        // comes from updateForColorMode.
        exceedingSpeedBackgroundColor = context.getResources().getColor(R.color.exceeding_speed_background);
    }


    private void speedNotifierWillBeginTick()
    {
        if (demoMode != AntiRadarSystem.getInstance().getAppState().isDemo())
            return;

        // The exceeding background appears only if the tracker still reports exceeding when the
        // tick begins; otherwise the background is left as it is.
        if (AntiRadarSystem.getInstance().getSpeedTracker().isExceedingDangerSpeedLimit())
            rootView.setBackgroundColor(exceedingSpeedBackgroundColor);
    }


    private void speedNotifierDidEndTick()
    {
        if (demoMode != AntiRadarSystem.getInstance().getAppState().isDemo())
            return;

        // Ending a tick restores the normal background of the current color mode.
        rootView.setBackgroundColor(speedBackgroundColor);
    }


    private void updateForColorMode()
    {
        // getResources() needs an attached fragment, so color changes that arrive while detached
        // are skipped; initUI applies the mode later.
        if (!isAdded())
            return;

        ColorModeSwitcher.ColorMode colorMode = AntiRadarSystem.getInstance().getColorModeSwitcher().getColorMode();

        // Only Day and Night are handled; any other mode keeps the previous text colors and the
        // previous background value.
        switch (colorMode)
        {
            case Day:
                setTextColor(getResources().getColor(R.color.text_color));
                speedBackgroundColor = getResources().getColor(R.color.info_background_dark);
                break;

            case Night:
                setTextColor(getResources().getColor(R.color.text_color_night));
                speedBackgroundColor = getResources().getColor(R.color.info_background_night);
                break;
        }

        rootView.setBackgroundColor(speedBackgroundColor);
    }


    /**
     * textViewSpeedKMH only gets its color here; this class never sets its text.
     */
    private void setTextColor(int color)
    {
        textViewSpeed.setTextColor(color);
        textViewSpeedKMH.setTextColor(color);
        textViewNearestDangerDistance.setTextColor(color);
    }

}
