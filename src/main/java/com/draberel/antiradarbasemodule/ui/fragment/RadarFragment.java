/*
 * Drives the radar screen. It inflates a layout holding a radar view, course and range labels,
 * control buttons, a stoplist button and a voting view, then keeps them current from named
 * notifications sent by NotificationCenter. update() moves each notification onto the main looper.
 * There, colour-mode changes restyle the views, and other names are routed to the course, range or
 * nearest-danger refresh, but only when the fragment's demo flag matches the app state's. Button
 * presses go to the hosting activity, captured in onAttach as an OnAppButtonsDelegate. While
 * resumed, a timer redraws the radar at each minute boundary and reschedules itself.
 */
package com.draberel.antiradarbasemodule.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.color_modes.ColorModeSwitcher;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.common.tools.Formatter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.ui.activity.common.OnAppButtonsDelegate;
import com.draberel.antiradarbasemodule.ui.activity.main.MainActivity;
import com.draberel.antiradarbasemodule.ui.views.AddToStoplistButton;
import com.draberel.antiradarbasemodule.ui.views.RadarView;
import com.draberel.antiradarbasemodule.ui.views.voting.VotingView;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

/**
 * Registered as an Observer from construction onward, so it can receive notifications before its
 * views exist and after it is paused.
 */
public class RadarFragment extends Fragment implements Observer
{
    private TextView textViewRadarRange;
    private TextView textViewAzimuth;
    private ImageButton imageButtonAddDanger;
    private ImageButton imageButtonMirrorMode;
    private ImageButton imageButtonMap;
    private ImageButton imageButtonDVR;
    private ImageButton imageButtonMore;

    private RadarView radarView;

    private AddToStoplistButton addToStoplistButton;
    private VotingView votingView;

    /**
     * Handle of the pending minute-boundary task, or null when none is scheduled; it is replaced
     * on every firing.
     */
    private ScheduledResult periodsTimer;
    /**
     * Read from MainActivity.isDemo() when attached and stays false for any other host. It hides
     * or shows buttons and filters notifications against the app state's demo flag.
     */
    private boolean demoMode;

    /**
     * Host activity that receives button presses. It is set on attach and cleared on detach, which
     * is why every click forwarder checks it for null.
     */
    private OnAppButtonsDelegate delegate;


    /**
     * Subscribing here means a notification can arrive before onCreateView. updateInfo's radarView
     * check and updateForColorMode's isAdded check keep those early calls from touching missing
     * views.
     */
    public RadarFragment()
    {
        startObserving();
    }

    /**
     * The center keeps one observer a class, so the demo screen's radar takes this place; the
     * radar takes it back whenever it is shown again (onResume).
     */
    private void startObserving()
    {
        // update and updateInfo compare these same names as string literals, so renaming one here
        // means changing it there too.
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().addObserver("DangersDidLoad", this);
        NotificationCenter.getInstance().addObserver("current_distance_did_change", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueVisibleDangersDidChange", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueNextDangerDidChange", this);
        NotificationCenter.getInstance().addObserver("ColorModeSwitcherColorModeDidChange", this);
        NotificationCenter.getInstance().addObserver("VoteStoplistDidChange", this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // demoMode must already be set by onAttach, because initViews and initButtons read it
        // while building the views.
        View view = inflater.inflate(R.layout.fragment_radar, container, false);

        initViews(view);
        initButtons(view);
        showRadarDistance();
        // Runs after both init methods because it restyles the radar, both labels and every
        // button.
        updateForColorMode();

        boolean isDemo = (AntiRadarSystem.getInstance().getAppState().isDemo());
        // Uses the same demo-flag filter as update, so a demo radar shown outside demo state, or
        // the reverse, leaves the course label blank.
        if (demoMode == isDemo)
        {
            showCourse();
        }

        return view;
    }


    @Override
    public void onAttach(Context context)
    {
        // Both attach overloads route to initVars, which only reassigns the demo flag and
        // delegate, so it does no harm if the platform invokes both.
        super.onAttach(context);

        initVars(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        initVars(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // After detach, button presses are dropped instead of reaching a host that is gone.
        delegate = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        startObserving();
        startPeriodsTimer();

        // Hands the current voting view over on every resume, because onCreateView may have built
        // a new one.
        AntiRadarSystem.getInstance().getVoting().setVotingView(votingView);

        // Re-enables the map button, which its click handler disables so the map toggle cannot be
        // fired twice before the screen returns.
        imageButtonMap.setEnabled(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Only the timer stops here; the observers stay registered, so notifications still post
        // work while the fragment is paused.
        stopPeriodsTimer();
    }

    @Override
    public void update(Observable observable, Object arg)
    {
        // Reads the name before posting, because the Runnable captures only this final string.
        final String notification = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);

        // Every view change happens inside this posted Runnable, so it runs on the main thread
        // whatever thread sent the notification.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Colour-mode changes apply regardless of demo state, so a demo radar still
                // follows day and night.
                if (notification.equals("ColorModeSwitcherColorModeDidChange"))
                {
                    updateForColorMode();
                }
                else
                {
                    // If this radar was created for demo mode but the app state is no longer demo,
                    // course, range and stoplist updates are skipped.
                    boolean isDemo = (AntiRadarSystem.getInstance().getAppState().isDemo());
                    if (demoMode == isDemo)
                    {
                        updateInfo(notification);
                    }
                }
            }
        });
    }

    /**
     * These getters return the buttons found in initButtons and are null before onCreateView has
     * run.
     */
    public ImageButton getImageButtonMap()
    {
        return imageButtonMap;
    }

    public ImageButton getImageButtonMirrorMode()
    {
        return imageButtonMirrorMode;
    }

    public ImageButton getImageButtonAddDanger()
    {
        return imageButtonAddDanger;
    }

    public ImageButton getImageButtonMore()
    {
        return imageButtonMore;
    }

    // region Initialization
    private void initViews(View view)
    {
        textViewRadarRange = (TextView) view.findViewById(R.id.textViewRadarRange);
        textViewAzimuth = (TextView) view.findViewById(R.id.textViewAzimuth);

        radarView = (RadarView) view.findViewById(R.id.viewRadar);
        // The radar gets the demo flag captured at attach; it is not updated if the app state
        // changes later.
        radarView.setDemoMode(demoMode);

        addToStoplistButton = (AddToStoplistButton)view.findViewById(R.id.addToStoplistButtonRadar);
        addToStoplistButton.setType(AddToStoplistButton.Type.Radar);
        // Starts hidden; nearestDangerDidChangeHandle shows it once a nearest danger exists
        // outside demo mode.
        addToStoplistButton.setVisibility(View.GONE);
        addToStoplistButton.setClickHandler(new AddToStoplistButton.ClickHandler()
        {
            @Override
            public void onClick()
            {
                addDangerToStoplist();
            }
        });

        votingView = (VotingView)view.findViewById(R.id.votingViewRadar);
        // Starts hidden; onResume passes this view to the voting component.
        votingView.setVisibility(View.GONE);
    }

    private void initButtons(View view)
    {
        imageButtonAddDanger = (ImageButton)view.findViewById(R.id.imageButtonAddDanger);
        imageButtonAddDanger.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onAddDangerButtonClicked();
            }
        });
        // Adding dangers is offered only outside demo mode.
        imageButtonAddDanger.setVisibility(demoMode ? View.GONE : View.VISIBLE);

        imageButtonMirrorMode = (ImageButton)view.findViewById(R.id.imageButtonMirrorMode);
        imageButtonMirrorMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            onMirrorModeButtonPressed();
            }
        });

        imageButtonMap = (ImageButton)view.findViewById(R.id.imageButtonMap);
        imageButtonMap.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disabled before delegating so repeated taps cannot toggle the map more than
                // once; onResume re-enables it.
                imageButtonMap.setEnabled(false);
                onMapButtonPressed();
            }
        });

        imageButtonDVR = (ImageButton)view.findViewById(R.id.imageButtonDVR);
        // Below Lollipop the DVR button is hidden, though its listener is still attached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            imageButtonDVR.setVisibility(View.GONE);
        }
        imageButtonDVR.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onDVRButtonPressed();
            }
        });

        imageButtonMore = (ImageButton)view.findViewById(R.id.imageButtonMore);
        if (demoMode)
        {
            // In demo mode the More button shows a stop icon; updateForColorMode picks the day or
            // night variant again.
            imageButtonMore.setImageResource(R.drawable.stop);
        }
        imageButtonMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onMoreButtonPressed();
            }
        });


        ImageButton minusSpeedButton = (ImageButton)view.findViewById(R.id.imageButtonMinusSpeed);
        if (!demoMode)
        {
            // Speed buttons exist only for demo playback. INVISIBLE keeps their layout space,
            // whereas GONE would not.
            minusSpeedButton.setVisibility(View.INVISIBLE);
        }
        minusSpeedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onMinusButtonPressed();
            }
        });

        ImageButton plusSpeedButton = (ImageButton)view.findViewById(R.id.imageButtonPlusSpeed);
        if (!demoMode)
        {
            plusSpeedButton.setVisibility(View.INVISIBLE);
        }
        plusSpeedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onPlusButtonPressed();
            }
        });
    }
    // endregion

    private void updateInfo(String notificationName)
    {
        // Before onCreateView the views do not exist yet; onCreateView shows the current state.
        if (radarView == null)
        {
            return;
        }
        // Other subscribed names, such as DangersDidLoad or VoteStoplistDidChange, fall through to
        // the default case and only cause the redraw below.
        switch (notificationName)
        {
            case "gps_data_did_change":
                showCourse();
                break;
            case "current_distance_did_change":
                showRadarDistance();
                break;
            case "TrackerQueueNearestDangerDidChange":
                nearestDangerDidChangeHandle();
                break;
            default:
                break;

        }
        // Every routed notification ends in a redraw, even one that changed no label.
        radarView.invalidate();
    }


    /**
     * Synchronized so overlapping calls mark the nearest danger one at a time.
     */
    private synchronized void addDangerToStoplist()
    {
        // The button is hidden before the lookup, so it disappears even when no nearest danger is
        // left to mark.
        addToStoplistButton.setVisibility(View.GONE);

        Danger danger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        if (danger != null)
        {
            AntiRadarSystem.getInstance().getVotingManager().markDangerDownVoted(danger);

            // The toast needs the fragment attached; the down-vote itself is recorded either way.
            if (isAdded())
            {
                AntiRadarSystem.showToast(R.string.DangerAddedInStoplist, Toast.LENGTH_LONG);
            }
        }
    }

    private void nearestDangerDidChangeHandle()
    {
        // In demo mode the stoplist button never appears, because demo dangers cannot be
        // down-voted from here.
        if (!demoMode)
        {
            Danger nearest = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
            addToStoplistButton.setVisibility(nearest == null ? View.GONE : View.VISIBLE);
        }
    }

    private void showCourse()
    {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();

        AntiRadarSystem.getInstance().getLocationManager().getSatellitesInFixCount();
        AntiRadarSystem.getInstance().getLocationManager().getSatellitesCount();
        AntiRadarSystem.getInstance().getLocationManager().getAccelerate();
        AntiRadarSystem.getInstance().getLocationManager().getDistance();

        // Without a fix the azimuth label keeps its previous text instead of being cleared.
        if (location == null)
        {
            return;
        }

        // One decimal with a degree sign, for example a course of 87.25 gives "87.3°". The default
        // locale may use a comma as the decimal separator.
        String az = String.format("%.1f\u00B0", location.getCourse());
        textViewAzimuth.setText(az);
    }

    private void showRadarDistance()
    {
        // Formatter needs the activity as its context, so before attach the range label is left
        // unchanged.
        if (getActivity() == null)
        {
            return;
        }

        double distance = AntiRadarSystem.getInstance().getDangerTracker().getDistanceScaler().getCurrentDistance();
        String distanceStr = Formatter.distanceToString(getActivity(), distance);
        textViewRadarRange.setText(distanceStr);
    }

    private void onAddDangerButtonClicked()
    {
        if(delegate != null)
        {
            delegate.onAddDangerButtonPressed();
        }
    }

    private void onMirrorModeButtonPressed()
    {
        if(delegate != null)
        {
            delegate.onReflectionButtonPressed();
        }
    }

    private void onMoreButtonPressed()
    {
        if(delegate != null)
        {
            delegate.onMoreButtonPressed();
        }
    }

    private void onMapButtonPressed()
    {
        if(delegate != null)
        {
            delegate.onRadarMapToggleButtonPressed();
        }
    }

    private void onDVRButtonPressed()
    {
        if(delegate != null)
        {
            delegate.onDVRButtonPressed();
        }
    }

    private void onMinusButtonPressed()
    {
        if (delegate != null)
        {
            delegate.onSpeedMinusPressed();
        }
    }

    private void onPlusButtonPressed()
    {
        if (delegate != null)
        {
            delegate.onSpeedPlusPressed();
        }
    }

    private void initVars(Context context)
    {
        // A null context leaves both the demo flag and the delegate untouched.
        if (context == null)
        {
            return;
        }

        // Only MainActivity supplies a demo flag; any other host keeps demoMode false.
        if (context instanceof MainActivity)
        {
            MainActivity mainActivity = (MainActivity)context;
            demoMode = mainActivity.isDemo();
        }

        // A host that cannot receive button presses fails fast at attach instead of silently
        // ignoring clicks.
        if (!(context instanceof OnAppButtonsDelegate))
        {
            throw new RuntimeException(context.toString() + " must implement OnRadarFragmentInteractionListener");
        }
        delegate = (OnAppButtonsDelegate) context;
    }

    private void updateForColorMode()
    {
        // Guards against the constructor-time subscription delivering a colour change before the
        // views and resources are available.
        if(!isAdded())
        {
            return;
        }

        ColorModeSwitcher.ColorMode mode = AntiRadarSystem.getInstance().getColorModeSwitcher().getColorMode();
        // Only Day and Night are handled; any other mode leaves the current colours and icons in
        // place.
        switch (mode)
        {
            case Day:
                radarView.setBackgroundColor(getResources().getColor(R.color.radar_background));
                radarView.setFrontSectorColor(getResources().getColor(R.color.radar_front_sector_background));
                radarView.setGridColor(getResources().getColor(R.color.radar_lines));
                // The day theme draws no border around the radar; the night branch turns it on.
                radarView.setShowBorder(false);

                imageButtonMirrorMode.setImageResource(R.drawable.reflection);
                imageButtonMap.setImageResource(R.drawable.map);
                imageButtonAddDanger.setImageResource(R.drawable.add_danger);
                imageButtonDVR.setImageResource(R.drawable.dvr_button);
                addToStoplistButton.setType(AddToStoplistButton.Type.Radar);

                if (demoMode)
                {
                    imageButtonMore.setImageResource(R.drawable.stop);
                }
                else
                {
                    imageButtonMore.setImageResource(R.drawable.more);
                }

                // Both labels get the mode's text colour through setTextColor.
                setTextColor(getResources().getColor(R.color.text_color));
                break;
            case Night:
                radarView.setBackgroundColor(getResources().getColor(R.color.radar_background_night));
                radarView.setFrontSectorColor(getResources().getColor(R.color.radar_front_sector_background_night));
                radarView.setGridColor(getResources().getColor(R.color.radar_lines_night));
                radarView.setShowBorder(true);

                imageButtonMirrorMode.setImageResource(R.drawable.reflection_night);
                imageButtonMap.setImageResource(R.drawable.map_night);
                imageButtonAddDanger.setImageResource(R.drawable.add_danger_night);
                imageButtonDVR.setImageResource(R.drawable.dvr_night_button);
                addToStoplistButton.setType(AddToStoplistButton.Type.Night);

                if (demoMode)
                {
                    imageButtonMore.setImageResource(R.drawable.stop_night);
                }
                else
                {
                    imageButtonMore.setImageResource(R.drawable.more_night);
                }
                setTextColor(getResources().getColor(R.color.text_color_night));
                break;
        }
        // Forces the radar to repaint with its new colours.
        radarView.invalidate();
    }

    private void setTextColor(int color)
    {
        textViewAzimuth.setTextColor(color);
        textViewRadarRange.setTextColor(color);
    }


    // region timer
    private void startPeriodsTimer()
    {
        // Cancels any earlier task first, so resuming twice never leaves two timer chains running.
        stopPeriodsTimer();

        Calendar calendar = Calendar.getInstance();
        int seconds = calendar.get(Calendar.SECOND);
        // Delay to the next whole minute. At 45 seconds past, (60 - 45) * 1000 = 15000 ms; at 0
        // seconds it is a full 60000 ms. Milliseconds within the current second are ignored, so a
        // firing can land up to a second after the boundary.
        long delay = (60 - seconds) * 1000;

        LogWriter.log("RadarFragment: Timer Start");

        periodsTimer = ScheduledExecutor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                // Posts to the main looper so the redraw in firePeriodsTimer runs on the UI
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        firePeriodsTimer();
                    }
                });
            }
        }, delay);
    }

    /**
     * Synchronized with the same lock as addDangerToStoplist. It is safe to call when no timer is
     * pending.
     */
    private synchronized void stopPeriodsTimer()
    {
        if (periodsTimer != null)
        {
            periodsTimer.cancel();
            periodsTimer = null;
        }
    }

    private void firePeriodsTimer()
    {
        // Reschedules before redrawing, and each delay is recomputed from the clock, so the minute
        // alignment does not drift over successive firings.
        startPeriodsTimer();
        // The periodic redraw lets the radar refresh each minute even when no notification
        // arrives.
        radarView.invalidate();
    }
    // endregion
}
