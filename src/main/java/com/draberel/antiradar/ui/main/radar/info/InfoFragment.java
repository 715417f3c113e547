/*
 * Fills the radar screen's info area with one of five child fragments: log text, the nearest
 * danger, trip statistics, or the trip start and control panels. NotificationCenter events reach
 * update(), which moves work to the main thread and then refreshes colors, checks trial mode, or
 * reruns updateInfo. updateInfo shows the log text if the app state has any, else the nearest
 * danger if there is one, else the statistics. Tapping the statistics opens the start or control
 * panel and arms a five-second timer that falls back to statistics. currentFragment records which
 * child is shown, so replacing a fragment with itself is skipped.
 */
package com.draberel.antiradar.ui.main.radar.info;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.color_modes.ColorModeSwitcher;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.main.radar.MainActivity;

import java.util.Observable;
import java.util.Observer;

public class InfoFragment extends Fragment implements Observer
{
    private View rootView;
    private LogFragment logFragment;
    private TripControlFragment tripControlFragment;
    private TripStartFragment tripStartFragment;
    private TripStatisticFragment tripStatisticFragment;
    private NearestDangerFragment nearestDangerFragment;
    /**
     * Non-null only while a start or control panel countdown is running; stopTimer cancels it and
     * sets it back to null.
     */
    private CountDownTimer timer;
    /**
     * The fragment most recently passed to replaceCurrentFragmentWithFragment; it is updated even
     * when no transaction could be committed.
     */
    private Fragment currentFragment;
    /**
     * Copied from MainActivity.isDemo() on attach. Content refreshes run only while it equals the
     * app state's isDemo().
     */
    private boolean demoMode = false;

    /**
     * Observers are registered at construction, so notifications can arrive before the view exists;
     * they are removed when the fragment is detached.
     */
    public InfoFragment()
    {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().addObserver("app_state_did_change", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().addObserver("ColorModeSwitcherColorModeDidChange", this);
        NotificationCenter.getInstance().addObserver("TrialModeDidCheckFromServer", this);
        NotificationCenter.getInstance().addObserver("TrackStatisticUpdated", this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        updateForColorMode();

        // Same demo gate as in update(): content is filled only when this fragment's mode matches
        // the app state.
        if (demoMode == AntiRadarSystem.getInstance().getAppState().isDemo())
        {
            updateInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_info, container, false);
        logFragment = new LogFragment();

        // Start begins a new trip with an empty callback, and Stop ends the trip and stops
        // tracking. Both then force the statistics view, which also cancels the panel's timer.
        tripControlFragment = TripControlFragment.newFragment(new TripControlFragment.TripControlListener()
        {
            @Override
            public void onTripStart()
            {
                AntiRadarSystem.getInstance().getTripManager().startNewTrip((trip) -> { });
                showTripStatisticFragment(true);
            }

            @Override
            public void onTripStop()
            {
                AntiRadarSystem.getInstance().getTripManager().endCurrentTrip();
                AntiRadarSystem.getInstance().stopTracking();
                showTripStatisticFragment(true);
            }
        });

        tripStartFragment = TripStartFragment.newFragment(() -> {
            AntiRadarSystem.getInstance().getTripManager().startNewTrip((trip) -> { });
            showTripStatisticFragment(true);
        });

        // Tapping the statistics opens the start panel when the current trip recorder has no data,
        // and the control panel otherwise.
        tripStatisticFragment = TripStatisticFragment.newFragment(AntiRadarSystem.getInstance().getTrackStatistic(), () -> {
            if (!AntiRadarSystem.getInstance().getTripManager().getCurrentTripRecorder().hasTripData())
            {
                showTripStartFragment();
            }
            else
            {
                showTripControlFragment();
            }
        });

        nearestDangerFragment = new NearestDangerFragment();
        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        initVars(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().removeObserver("app_state_did_change", this);
        NotificationCenter.getInstance().removeObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().removeObserver("ColorModeSwitcherColorModeDidChange", this);
        NotificationCenter.getInstance().removeObserver("TrialModeDidCheckFromServer", this);
        NotificationCenter.getInstance().removeObserver("TrackStatisticUpdated", this);
    }

    @Override
    public void update(Observable observable, Object o)
    {
        // The notification name is resolved on the posting thread; all view work is posted to the
        // main looper.
        final String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);

        new Handler(Looper.getMainLooper()).post(() -> {
            switch (notificationName) {
                case "TrialModeDidCheckFromServer":
                    handleCheckTrialMode();
                    break;
                case "ColorModeSwitcherColorModeDidChange":
                    updateForColorMode();
                    break;
                default:
                    // rootView is null until onCreateView, so general notifications are ignored
                    // until then.
                    if (rootView != null && demoMode == AntiRadarSystem.getInstance().getAppState().isDemo()) {
                        updateInfo();
                    }
                    break;
            }
        });
    }

    private void handleCheckTrialMode()
    {
        if (AntiRadarSystem.getLimitationManager().isLimitationsActive())
        {
            showTrialModeIsOverMessage();
        }
    }

    private void updateInfo()
    {
        String appText = AntiRadarSystem.getInstance().getAppState().getAppText();

        if (appText == null)
            checkNearestDanger();
        else
            showLogFragment(appText);
    }

    private void startTimer()
    {
        stopTimer();

        // onFinish fires after 5000 ms. The 1 ms tick interval does nothing because onTick is
        // empty. stopTimer runs first, so restarting never leaves two timers running.
        timer = new CountDownTimer(5000, 1)
        {
            @Override
            public void onTick(long time)
            {
            }

            @Override
            public void onFinish()
            {
                showTripStatisticFragment(true);
            }
        };
        timer.start();
    }

    private void stopTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * With immediately false, a visible start or control panel stays on screen and its timer keeps
     * running. For example, if no danger is found while the control panel is shown, the panel
     * remains until onFinish forces statistics five seconds after it opened. The statistics
     * fragment is updated in either case.
     */
    private void showTripStatisticFragment(boolean immediately)
    {
        if (immediately)
        {
            stopTimer();
            replaceCurrentFragmentWithFragment(tripStatisticFragment);
        }
        else
        {
            // do not switch fragments if control or start fragment displayed
            if (currentFragment != tripControlFragment && currentFragment != tripStartFragment)
            {
                stopTimer();
                replaceCurrentFragmentWithFragment(tripStatisticFragment);
            }
        }

        tripStatisticFragment.update();
    }

    private void showNearestDangerFragment(Danger danger)
    {
        stopTimer();
        replaceCurrentFragmentWithFragment(nearestDangerFragment);
        // The danger is passed to the fragment after the replace is queued.
        nearestDangerFragment.updateWithDanger(danger);
    }

    private void showLogFragment(String text)
    {
        stopTimer();
        replaceCurrentFragmentWithFragment(logFragment);
        logFragment.update(text);
    }

    private void showTripControlFragment()
    {
        // Both panels arm the fallback timer; every other show method cancels it.
        startTimer();
        replaceCurrentFragmentWithFragment(tripControlFragment);
    }

    private void showTripStartFragment()
    {
        startTimer();
        replaceCurrentFragmentWithFragment(tripStartFragment);
    }

    private void replaceCurrentFragmentWithFragment(Fragment fragment)
    {
        // Compares fragment identity, since fragments not yet added all report id zero.
        if (currentFragment == null || currentFragment != fragment)
        {
            currentFragment = fragment;

            // commitAllowingStateLoss lets the swap go through even after the host's state has
            // been saved. Without a fragment manager nothing is committed, but currentFragment has
            // already changed.
            if (getFragmentManager() != null)
            {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.info_container, fragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    private void checkNearestDanger()
    {
        Danger nearestDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();

        if (nearestDanger == null)
        {
            showTripStatisticFragment(false);
        }
        else
        {
            showNearestDangerFragment(nearestDanger);
        }
    }

    private void initVars(Context context)
    {
        if (context instanceof MainActivity)
        {
            demoMode = ((MainActivity)context).isDemo();
        }
    }

    /**
     * Returns early until the fragment is added; otherwise it sets the Day or Night background on
     * rootView and passes the mode to the child fragments.
     */
    private void updateForColorMode()
    {
        if (!isAdded())
        {
            return;
        }

        ColorModeSwitcher.ColorMode colorMode = AntiRadarSystem.getInstance().getColorModeSwitcher().getColorMode();

        switch (colorMode)
        {
            case Day:
                rootView.setBackgroundColor(getResources().getColor(R.color.info_background));
                setColorMode(ColorModeSwitcher.ColorMode.Day);
                break;
            case Night:
                rootView.setBackgroundColor(getResources().getColor(R.color.info_background_night));
                setColorMode(ColorModeSwitcher.ColorMode.Night);
                break;
        }
    }

    /**
     * The start panel is not given a color mode. The child fields are assigned in onCreateView, so
     * this depends on the view having been created first.
     */
    private void setColorMode(ColorModeSwitcher.ColorMode colorMode)
    {
        nearestDangerFragment.setColorMode(colorMode);
        tripStatisticFragment.setColorMode(colorMode);
        tripControlFragment.setColorMode(colorMode);
        logFragment.setColorMode(colorMode);
    }

    private void showTrialModeIsOverMessage()
    {
    }
}
