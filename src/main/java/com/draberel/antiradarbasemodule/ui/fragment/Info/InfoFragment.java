/*
 * Hosts the info panel and picks which one child fragment fills info_container: a log panel when
 * the app state has a status text, else the nearest danger when the tracker queue has one, else
 * trip statistics, with a trip start or control panel shown after a long press on the statistics.
 * Each NotificationCenter notification is re-posted onto the main looper. Color changes go to the
 * root background and to all five children, and other changes go to updateInfo. The children and
 * rootView come from onCreateView, so color and info updates rely on it having run. A five-second
 * countdown brings the start or control panel back to statistics.
 */
package com.draberel.antiradarbasemodule.ui.fragment.Info;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.color_modes.ColorModeSwitcher;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.ui.activity.main.MainActivity;

import java.util.Observable;
import java.util.Observer;

public class InfoFragment extends Fragment implements Observer {

    private LogFragment logFragment;
    private NearestDangerFragment nearestDangerFragment;
    private TripStatisticFragment tripStatisticFragment;
    private TripControlFragment tripControlFragment;
    private TripStartFragment tripStartFragment;

    private View rootView;

    /**
     * Copied from MainActivity.isDemo in onAttach, and left false for any other host. Info updates
     * run only while it equals the app state's demo flag, so a panel whose flag differs from the
     * current app state ignores those notifications.
     */
    private boolean demoMode = false;

    private FragmentTransaction transaction;

    /**
     * The countdown started when the start or control panel is shown. It is null when none is
     * pending.
     */
    private CountDownTimer timer;

    /**
     * The child last placed in info_container. It is used to skip repeated replacements and to
     * keep an open start or control panel from being replaced by routine statistics refreshes.
     */
    private Fragment currentFragment;

    public InfoFragment() {
        // Registration happens at construction, before attach, which is why updateInfo and
        // updateForColorMode return early while isAdded is false.
        startObserving();
    }

    /**
     * The center keeps one observer a class, so the demo screen's panel takes this place; the
     * panel takes it back whenever it is shown again (onResume).
     */
    private void startObserving() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().addObserver("app_state_did_change", this);

        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);

        NotificationCenter.getInstance().addObserver("ColorModeSwitcherColorModeDidChange", this);

        NotificationCenter.getInstance().addObserver("TrialModeDidCheckFromServer", this);
        NotificationCenter.getInstance().addObserver("TrackStatisticUpdated", this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateForColorMode();
        // Fills the container at once instead of waiting for the next notification, under the same
        // demo-flag match that update applies.
        if (demoMode == AntiRadarSystem.getInstance().getAppState().isDemo()) {
            updateInfo();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_info, container, false);
        // New child instances are made each time the view is created, so currentFragment no longer
        // matches and the first switch after re-creation always commits.
        logFragment = new LogFragment();
        tripControlFragment = TripControlFragment.newFragment(new TripControlFragment.TripControlListener() {
            // Both control buttons force the statistics panel back, which cancels the countdown.
            // Stop also ends tracking after closing the trip.
            @Override
            public void onTripStart() {
                AntiRadarSystem.getInstance().getTripManager().startNewTrip();
                showTripStatisticFragment(true);
            }

            @Override
            public void onTripStop() {
                AntiRadarSystem.getInstance().getTripManager().endCurrentTrip();
                AntiRadarSystem.getInstance().stopTracking();
                showTripStatisticFragment(true);
            }
        });

        tripStartFragment = TripStartFragment.newFragment(new TripStartFragment.TripStartListener() {
            @Override
            public void onTripStart() {
                AntiRadarSystem.getInstance().getTripManager().startNewTrip();
                AntiRadarSystem.getInstance().getSettings().getCurrentTripTitle();
                showTripStatisticFragment(true);
            }
        });

        // The statistics panel reads the shared TrackStatistic. A long press opens the start panel
        // when the current trip recorder has no data, and the control panel otherwise.
        tripStatisticFragment = TripStatisticFragment.newFragment(AntiRadarSystem.getInstance().getTrackStatistic(), new TripStatisticFragment.OnTouchListener() {
            @Override
            public void onLongTouch() {
                if (!AntiRadarSystem.getInstance().getTripManager().getCurrentTripRecorder().hasTripData()) {
                    showTripStartFragment();
                } else {
                    showTripControlFragment();
                }
            }
        });
        nearestDangerFragment = new NearestDangerFragment();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Sets demoMode before onActivityCreated compares it with the app state.
        initVars(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        startObserving();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels a pending countdown so its onFinish does not try to switch children once the
        // fragment has left its host.
        stopTimer();
    }

    @Override
    public void update(Observable o, Object arg) {
        // The name is resolved on the notifying thread. The switch runs on the main looper because
        // it touches views and fragment transactions.
        final String notification = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                switch (notification) {
                    case "TrialModeDidCheckFromServer":
                        handleCheckTrialMode();
                        break;
                    case "ColorModeSwitcherColorModeDidChange":
                        updateForColorMode();
                        break;
                    // GPS, app state, nearest danger and statistics changes all end in updateInfo.
                    default:
                        if (demoMode == AntiRadarSystem.getInstance().getAppState().isDemo()) {
                            updateInfo();
                        }
                        break;
                }
            }
        });
    }

    private void handleCheckTrialMode() {
        if (AntiRadarSystem.getInstance().getLimitationManager().isLimitationsActive()) {
            showTrialModeIsOverMessage();
        }
    }

    private void updateInfo() {
        // Notifications also come before the fragment is attached and after its screen has gone.
        if (!isAdded()) {
            return;
        }
        // A non-null app text takes priority. For example, a text gives the log panel; null text
        // with a queued danger gives the danger panel; null text with no danger gives statistics,
        // unforced.
        final String appText = AntiRadarSystem.getInstance().getAppState().getAppText();
        if (appText == null) {
            checkNearestDanger();
        } else {
            showLogFragment(appText);
        }
    }

    private void startTimer() {
        stopTimer();
        // After 5000 ms with no other switch, onFinish forces statistics back. onTick does
        // nothing, so only the total length matters.
        timer = new CountDownTimer(5000, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                showTripStatisticFragment(true);
            }
        };
        timer.start();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void showTripStatisticFragment(boolean forced) {
        // When not forced, as from checkNearestDanger, an open start or control panel stays put
        // and the countdown keeps running. For example, a GPS update with no danger leaves the
        // control panel up, while a new danger replaces it through showNearestDangerFragment.
        if (!forced) {
            if (currentFragment != tripControlFragment && currentFragment != tripStartFragment) {
                stopTimer();
                replaceCurrentFragmentWithFragment(tripStatisticFragment);
            }
        } else {
            stopTimer();
            replaceCurrentFragmentWithFragment(tripStatisticFragment);
        }
        // Runs whether or not a switch happened. It returns early until the statistics panel is
        // attached, and then its own onCreateView fills the values.
        tripStatisticFragment.update();
    }

    private void showTrialModeIsOverMessage() {
    }

    private void showNearestDangerFragment(Danger danger) {
        // A danger replaces any child, including an open start or control panel, and cancels the
        // countdown.
        stopTimer();
        replaceCurrentFragmentWithFragment(nearestDangerFragment);
        nearestDangerFragment.updateWithDanger(danger);
    }

    private void showLogFragment(String text) {
        stopTimer();
        replaceCurrentFragmentWithFragment(logFragment);
        logFragment.update(text);
    }

    private void showTripControlFragment() {
        // Starting the countdown here restarts the five-second window on every long press that
        // opens this panel.
        startTimer();
        replaceCurrentFragmentWithFragment(tripControlFragment);
    }

    private void showTripStartFragment() {
        startTimer();
        replaceCurrentFragmentWithFragment(tripStartFragment);
    }

    private void replaceCurrentFragmentWithFragment(Fragment fragment) {
        // Compares the instances and skips the transaction when they match. currentFragment is
        // set before the commit, which runs later, so repeated calls see the new value at once.
        if (currentFragment != fragment) {
            transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.info_container, fragment);
            currentFragment = fragment;

            // Allowing state loss lets notification-driven switches commit after the host has
            // saved its state, at the cost of that switch possibly not being restored.
            transaction.commitAllowingStateLoss();
        }
    }

    private void checkNearestDanger() {
        Danger danger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        if (danger == null) {
            showTripStatisticFragment(false);
        } else {
            showNearestDangerFragment(danger);
        }
    }

    private void initVars(Context context) {
        // Any host other than MainActivity leaves demoMode at false.
        if (context != null && context instanceof MainActivity) {
            demoMode = ((MainActivity) context).isDemo();
        }
    }

    private void updateForColorMode() {

        if (!isAdded()) {
            return;
        }
        ColorModeSwitcher.ColorMode mode = AntiRadarSystem.getInstance().getColorModeSwitcher().getColorMode();
        // Enum values other than Day and Night leave the background and children unchanged.
        switch (mode) {
            case Day:
                rootView.setBackgroundColor(this.getResources().getColor(R.color.info_background));
                setColorMode(ColorModeSwitcher.ColorMode.Day);
                break;
            case Night:
                rootView.setBackgroundColor(this.getResources().getColor(R.color.info_background_night));
                setColorMode(ColorModeSwitcher.ColorMode.Night);
                break;
            default:
                break;
        }
    }

    private void setColorMode(ColorModeSwitcher.ColorMode mode) {
        // Children that are not yet attached only store the mode and apply it when their views are
        // created.
        nearestDangerFragment.setColorMode(mode);
        tripStatisticFragment.setColorMode(mode);
        tripControlFragment.setColorMode(mode);
        tripStartFragment.setColorMode(mode);
        logFragment.setColorMode(mode);
    }
}
