/*
 * Keeps two lists fed by the DangerTracker it subscribes to in the constructor: dangers that are
 * currently visible, and dangers in Dangerous status ordered by distance from the current
 * location. Each tracker change goes through handleDangerTrackerChange, which updates the visible
 * list and then inserts into or removes from the distance-ordered queue. The first queue element
 * is the nearest danger and the second is the next danger. Changes are announced through
 * NotificationCenter with this queue as the object, separately for the visible list, the nearest
 * slot and the next slot. drivenThrough tells whether the last nearest danger left the queue with
 * status DrivenThrough.
 */
package com.draberel.antiradarbasemodule.logic.tracking;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DangerTrackerQueue {
    private DangerTracker tracker;
    private ArrayList<Danger> visibleDangers;
    private ArrayList<Danger> dangerQueue;
    /**
     * Set only when the head of the queue is removed; reset to false when a danger becomes the new
     * head or the queue is cleared.
     */
    private boolean drivenThrough;

    public DangerTrackerQueue(DangerTracker tracker)
    {
        this.tracker = tracker;
        visibleDangers = new ArrayList<Danger>();
        dangerQueue = new ArrayList<Danger>();
        // Every tracker change is routed to handleDangerTrackerChange, so the lists are filled
        // only by tracker events.
        this.tracker.subscribe(new DangerTrackerSubscription.DangerTrackerHandler() {
            @Override
            public void onDangerTrackerHandler(DangerTrackerChange change) {
                handleDangerTrackerChange(change);
            }
        });
    }

    /**
     * A notification is posted only for a list that was non-empty. "Next" is posted only when
     * count > 1, because with one element slot 1 was already empty; for example, count 1 posts
     * visible (if any) and nearest only.
     */
    public void clear() {
        if (visibleDangers.size() != 0) {
            visibleDangers.clear();
            postVisibleDangersDidChangeNotification();
        }

        int count = dangerQueue.size();
        if (count != 0) {
            dangerQueue.clear();
            drivenThrough = false;
            postNearestDangerDidChangeNotification();
            if (count > 1)
                postNextDangerDidChangeNotification();
        }
    }

    public DangerTracker getTracker() {
        return tracker;
    }

    public synchronized List<Danger> getVisibleDangers() {
        // Returns a copy, so later changes to the queue do not appear in the list the caller
        // holds.
        return Collections.synchronizedList(new ArrayList<Danger>(visibleDangers));
    }

    /**
     * Returns the head of the distance-ordered queue, or null when the queue is empty; any
     * exception is logged and also yields null.
     */
    public synchronized Danger getNearestDanger()
    {
        try {
            if (dangerQueue.size() > 0)
                return dangerQueue.get(0);
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        
        return null;
    }

    public synchronized Danger getNextDanger()
    {
        try {
            if (dangerQueue.size() > 1)
                return dangerQueue.get(1);
        } catch (Exception e) {
            LogWriter.logException(e);
        }

        return null;
    }

    public boolean isDrivenThrough() {
        return drivenThrough;
    }

    private void handleDangerTrackerChange(DangerTrackerChange change) {
        // On becoming visible, the distance at detection is stored on the danger. With no location
        // fix the whole handler returns here, so the queue is not updated for this change either.
        if (change.getBecomesVisible()) {
            Danger danger = change.getDanger();
            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            if (location == null)
                return;

            danger.detectedOnDistance = location.getCoordinate().distanceTo(danger.getCoord());
            visibleDangers.add(danger);
            postVisibleDangersDidChangeNotification();
        } else if (change.getBecomesInvisible()) {
            visibleDangers.remove(change.getDanger());
            postVisibleDangersDidChangeNotification();
        }

        DangerType type = change.getDanger().getType();

        // SpeedCameraEnd dangers can appear in the visible list but never enter the queue.
        if (type == DangerType.SpeedCameraEnd) {
            return;
        }

        // Entering Dangerous adds the danger; leaving Dangerous removes it, passing whether the
        // new status is DrivenThrough.
        if (change.getNewStatus() == DangerTrackerItem.Status.Dangerous) {
            addDanger(change.getDanger());
        } else if (change.getOldStatus() == DangerTrackerItem.Status.Dangerous) {
            removeDanger(change.getDanger(), change.getNewStatus() == DangerTrackerItem.Status.DrivenThrough);
        }
    }

    private void log() {
        if (getNearestDanger() != null)
            LogWriter.log("NearestDanger: id=" + getNearestDanger().getObjectIdentifier() + ", type=" + getNearestDanger().getType().toString());
        if (getNextDanger() != null)
            LogWriter.log("NextDanger: id=" + getNextDanger().getObjectIdentifier() + ", type=" + getNextDanger().getType().toString());
    }

    /**
     * Insertion by distance: the distances of queued dangers are recomputed from the current
     * location at insertion time. An empty queue needs no location, but with a non-empty queue and
     * no fix the danger is dropped.
     */
    private void addDanger(Danger danger) {
        int index = 0;
        if (dangerQueue.size() != 0) {
            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            if (location == null)
                return;

            // keep the queue ordered by distance from the current location
            double dangerDistance = location.getCoordinate().distanceTo(danger.getCoord());
            index = -1;
            for (int i = 0; i < dangerQueue.size(); i++) {
                Danger d = dangerQueue.get(i);
                // Strictly greater, so a new danger goes after entries at equal distance. Example:
                // queued distances 100 and 300, new 200 gives index 1, and only the "next"
                // notification fires.
                if (location.getCoordinate().distanceTo(d.getCoord()) > dangerDistance) {
                    index = i;
                    break;
                }
            }
            if (index == -1)
                index = dangerQueue.size();
        }
        dangerQueue.add(index, danger);
        if (index == 0) {
            drivenThrough = false;
            postNearestDangerDidChangeNotification();
        }
        // Slot 1 changes when inserting at 0 or 1, provided a second element exists; the first
        // insertion into an empty queue posts only "nearest".
        if (index <= 1 && dangerQueue.size() >= 2)
            postNextDangerDidChangeNotification();
    }

    /**
     * Does nothing if the danger is not queued. Example: [A,B] with A removed leaves [B], which
     * posts "nearest" and "next" (next becomes null); [A] with A removed posts only "nearest".
     */
    private void removeDanger(Danger danger, boolean _drivenThrough) {
        int index = dangerQueue.indexOf(danger);
        if (index != -1) {
            dangerQueue.remove(index);
            if (index == 0) {
                drivenThrough = _drivenThrough;
                postNearestDangerDidChangeNotification();
            }
            if (index <= 1 && dangerQueue.size() >= 1)
                postNextDangerDidChangeNotification();
        }
    }

    // Notifications
    private void postVisibleDangersDidChangeNotification() {
        // Listeners such as SpeedTracker subscribe by these exact names, so renaming one silently
        // cuts them off.
        NotificationCenter.getInstance().postNotification("TrackerQueueVisibleDangersDidChange", this);
    }

    private void postNearestDangerDidChangeNotification() {
        NotificationCenter.getInstance().postNotification("TrackerQueueNearestDangerDidChange", this);
    }

    private void postNextDangerDidChangeNotification() {
        NotificationCenter.getInstance().postNotification("TrackerQueueNextDangerDidChange", this);
    }

}
