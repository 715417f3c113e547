/*
 * Decides when to show a voting prompt for the nearest danger and when to hide it. It listens to
 * NotificationCenter for nearest-danger and GPS changes. A new nearest danger resets the
 * per-danger state and may show the prompt at once, and each location update shows the prompt once
 * the distance drops below the threshold, provided needVoting agrees. The voting flag allows the
 * prompt to be shown at most once per danger until the nearest danger changes. The prompt is
 * hidden either when the user votes, through onEndVoting, or five seconds after the nearest danger
 * changes while it was shown; all view changes are posted to the main looper.
 */
package com.draberel.antiradarbasemodule.ui.views.voting;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.location.Location;

import java.util.Observable;
import java.util.Observer;

public class Voting implements Observer, VotingView.EndVotingHandler {

    private static final long VOTING_VIEW_TIME_BEFORE_HIDING = 5 * 1000;
    private static final int MINIMAL_DISTANCE_FOR_VOTING = 50;

    private VotingView votingView;
    /**
     * Pending hide task, or null when none is scheduled; startHideTimer and stopHideTimer act only
     * on that state.
     */
    private ScheduledResult timer;
    private Danger currentVotingDanger;
    private boolean voting; // true once the voting view was shown for the current danger

    /**
     * Registers in the constructor; free must be called to unregister both names.
     */
    public Voting() {
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
    }

    public void free() {
        NotificationCenter.getInstance().removeObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
    }

    public VotingView getVotingView() {
        return votingView;
    }

    public void setVotingView(VotingView votingView) {
        this.votingView = votingView;
        if (this.votingView != null) {
            // Registers this object as the view's handler so that a vote hides the view.
            this.votingView.setEndVotingHandler(this);
        }
    }

    // Observer

    @Override
    public void update(Observable observable, Object object) {
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);
        switch (notificationName) {
            case "TrackerQueueNearestDangerDidChange":
                handleNearestDangerDidChange();
                break;
            case "gps_data_did_change":
                handleLocationDidChange();
                break;
        }
    }

    // EndVotingHandler

    @Override
    public void onEndVoting() {
        hideVotingView();
    }

    /** Если появилось новое ближайшее событие необходимое для голосования, то проголосуем за него (если необходимо)
     * */
    private void handleNearestDangerDidChange() {

        Danger danger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        // Reference comparison: only a different Danger object counts as a change, including a
        // change to or from null.
        if (currentVotingDanger != danger) {
            if (voting) {
                // A prompt already shown for the old danger hides after five seconds; a timer that
                // is already pending is not restarted.
                startHideTimer();
            }
            currentVotingDanger = danger;
            // Cleared so the new danger can be prompted once.
            voting = false;
            if (isCloseEnoughToDanger(currentVotingDanger)) {
                showVotingViewForDanger(currentVotingDanger);
            }
        }
    }

    /** При смене местоположения если расстояние до ближайшего события стало меньше минимального значения - отобразим View для голосования
     * */
    private void handleLocationDidChange() {

        if (currentVotingDanger == null) {
            return;
        }

        // The prompt was already shown for this danger, including when a vote has since hidden it,
        // so later fixes are ignored.
        if (voting) {
            return;
        }

        if (isCloseEnoughToDanger(currentVotingDanger)) {
            showVotingViewForDanger(currentVotingDanger);
        }
    }

    private void startHideTimer() {
        if (timer == null) {
            LogWriter.log("Voting: Timer Start");
            timer = ScheduledExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    hideVotingView();
                }
            }, VOTING_VIEW_TIME_BEFORE_HIDING);
        }
    }

    private void stopHideTimer() {

        // Cancelling and clearing the field lets a later startHideTimer schedule a new task.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void hideVotingView() {

            // Stopped first so a vote cancels any pending timed hide; when the timer itself calls
            // this, it only clears the field.
            stopHideTimer();

            new Handler(Looper.getMainLooper()).post(new Runnable(){

                @Override
                public void run() {
                    if (votingView != null) {
                        votingView.setVisibility(View.GONE);
                    }             }
            });
    }

    private boolean isCloseEnoughToDanger(Danger danger) {

        // определим расстояние до ближайшего события

        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        // Without a location fix or a danger nothing counts as close enough, so the prompt stays
        // hidden.
        if (location == null) {
            return false;
        }

        if (danger == null) {
            return false;
        }

        double distance = location.getCoordinate().distanceTo(danger.getCoord());
        // Strict comparison: a distance of 49.9 qualifies, while exactly 50 does not.
        boolean closeEnough = distance < MINIMAL_DISTANCE_FOR_VOTING;
        return closeEnough;
    }

    private void showVotingViewForDanger(final Danger danger) {

        // When needVoting declines, voting stays false, so each later location update repeats the
        // check.
        if (!needVoting(danger)) {
            return;
        }

        voting = true; // block next voting if voting view already visible
        // Cancels a pending hide left from the previous danger, so it cannot hide the new prompt.
        stopHideTimer();

        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (votingView != null) {
                    votingView.setDanger(danger);
                    votingView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Checks in order the global setting, a missing danger, the user's own danger, an invalid
     * identifier and voting disabled for the danger; only after all pass is the voting manager
     * asked.
     */
    private boolean needVoting(Danger danger) {
        if (!AntiRadarSystem.getInstance().getSettings().isVotingEnabled()) {
            return false;
        }

        if (danger == null) {
            return false;
        }

        if (danger.isMyDanger()) {
            return false;
        }

        if (!danger.isValidObjectIdentifier()) {
            return false;
        }

        if (!danger.isVotingEnabled()) {
            return false;
        }

        return AntiRadarSystem.getInstance().getVotingManager().shouldVoteForDanger(danger);
    }
}
