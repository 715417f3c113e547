/*
 * Coordinates voting on dangers: it decides whether a danger may be voted on, sends votes online
 * or queues them to a file when offline, and keeps the stoplist, per-danger vote storage, likes
 * and achievements in step. A vote flows through markDanger into voteForDanger, which either sends
 * a DangerVoteRequest or appends a map to delayedVotingRequests and saves the queue. A
 * NetworkStateDidChange notification reaches update, which calls sendDelayed to drain the queue
 * one request at a time.
 */
package com.draberel.antiradarbasemodule.logic.voting_manager;

import android.content.Context;

import com.draberel.android_tools.FileTools;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementCenter;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.database.online_db.DangerVoteRequest;
import com.draberel.antiradarbasemodule.logic.tracking.AverageSpeedTracker;
import com.draberel.antiradarbasemodule.logic.voting_manager.likes.LikesSynchronizer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class VotingManager implements Observer {

    /**
     * Per-danger vote data lives in the new file through VoteStorage, while the older file holds a
     * plain list of voted identifiers that is read into votedDangers and never written by this
     * class.
     */
    private static final String NEW_VOTED_LIST_FILENAME = "newVotedList";
    private static final String OLD_VOTED_LIST_FILENAME = "votedList";
    private static final String STORAGE_FILENAME = "delayedVotingRequests";
    /**
     * Keys of each queued request map. The maps are saved to the file as they are, so renaming a
     * key stops requests saved earlier from being read back correctly.
     */
    private static final String DelayedReqFieldID = "DelayedReqFieldID";
    private static final String DelayedReqFieldDate = "DelayedReqFieldDate";
    private static final String DelayedReqFieldVote = "DelayedReqFieldVote";
    private static final String DelayedReqFieldRecordOnly = "DelayedReqFieldRecordOnly";
    private Context context;

    private VoteStoplist voteStoplist;
    /**
     * Pending votes in the order they were made, with the head sent first; this list is also the
     * lock for itself and for sendingDelayed.
     */
    private ArrayList<HashMap<String, Object>> delayedVotingRequests = new ArrayList<>();
    /**
     * Volatile because an executor task assigns it after construction while other threads read it;
     * it stays null until that load has run.
     */
    private volatile ArrayList<String> votedDangers;
    /**
     * True while one queued request is in flight; it is read and written under the
     * delayedVotingRequests lock so that only one send runs at a time.
     */
    private boolean sendingDelayed;
    private AchievementCenter achievementCenter;
    private AverageSpeedTracker averageSpeedTracker;
    private VoteStorage storage;
    private LikesSynchronizer likeSynchronizer;

    public VotingManager(Context context, AchievementCenter achievementCenter, VoteStoplist voteStoplist, AverageSpeedTracker averageSpeedTracker) {
        this.context = context;
        this.achievementCenter = achievementCenter;
        this.voteStoplist = voteStoplist;
        this.averageSpeedTracker = averageSpeedTracker;
        storage = new VoteStorage(context, NEW_VOTED_LIST_FILENAME);
        likeSynchronizer = LikesSynchronizer.defaultLikeSynchronizer(context);

        NotificationCenter.getInstance().addObserver("NetworkStateDidChange", this);

        // Both lists load on the executor, so votedDangers stays null and delayedVotingRequests
        // holds only new requests until those tasks have run. Storage loads synchronously.
        loadDelayedRequestsAsync();
        loadVotedListAsync();
        storage.loadEntries();
        likeSynchronizer.loadObjectsAsync();
    }

    public VoteStoplist getVoteStoplist() {
        return (voteStoplist);
    }

    public VoteStorage getStorage() {
        return storage;
    }

    public LikesSynchronizer getLikeSynchronizer() {
        return (likeSynchronizer);
    }

    /**
     * An identifier in the old voted list blocks voting outright; otherwise VoteStorage decides,
     * which allows a new vote once the danger's data has changed. Before the old list loads, its
     * null value counts as not voted.
     */
    public boolean shouldVoteForDanger(Danger danger) {
        if (!danger.isValidObjectIdentifier()) {
            return (false);
        } else {
            int index = votedDangers == null ? -1 : votedDangers.indexOf(danger.getObjectIdentifier());
            boolean alreadyVoted = (index != -1);
            if (alreadyVoted) {
                return (false);
            } else {
                return (storage.shouldVoteForDanger(danger));
            }
        }
    }

    public void markDangerVotedUp(Danger danger) {
        markDanger(danger, new Date(), true, false);
    }

    public void markDangerDownVoted(Danger danger) {
        markDanger(danger, new Date(), false, false);
    }

    /**
     * A null date skips the stoplist step even for a downvote, although the vote itself is still
     * sent or queued with that null date. justRecord is passed on to the request and also skips
     * the achievement count.
     */
    public void markDanger(Danger danger, Date date, boolean votesUp, boolean justRecord) {
        if (!danger.isValidObjectIdentifier()) {
            return;
        }

        this.voteForDanger(danger, date, votesUp, justRecord);

        if (!votesUp && date != null) {
            boolean hideDownvotedDangers = AntiRadarSystem.getInstance().getSettings().isHideDownvotedDangers();
            if (hideDownvotedDangers) {
                this.addToStoplist(danger, date);
                stopAverageSpeedTracker(danger);
            }
        }

        // Runs for both vote directions, so afterwards storage holds the danger's current data and
        // shouldVoteForDanger returns false until that data changes.
        storage.storeVoteForDanger(danger);
        likeSynchronizer.setLiked(votesUp, danger.getObjectIdentifier());

        if (!justRecord) {
            achievementCenter.recordVote();
        }
    }

    public void cancelMarkForDanger(Danger danger, boolean markedUp) {
        this.cancelMarkForDanger(danger, new Date(), markedUp);
    }

    /**
     * Undoes a vote by sending the opposite direction with justRecord true, so no achievement is
     * counted. For example, cancelling an upvote (markedUp true) sends Down, while cancelling a
     * downvote sends Up and also removes the danger and its linked average speed danger from the
     * stoplist.
     */
    void cancelMarkForDanger(Danger danger, Date date, boolean markedUp) {
        if (!danger.isValidObjectIdentifier()) {
            return;
        }

        this.voteForDanger(danger, date, !markedUp, true);
        if (!markedUp) {
            this.removeDangerFromStoplist(danger);
        }

        // Removal from storage is queued on the executor, so shouldVoteForDanger may keep
        // returning false for a short time after this.
        storage.removeVoteForDangerWithIdentifierAsync(danger.getObjectIdentifier());
        likeSynchronizer.removeObjectWithIdentifier(danger.getObjectIdentifier());
    }

    public void addToStoplist(Danger danger) {
        this.addToStoplist(danger, new Date());
    }

    /**
     * Follows the average speed link between dangers. Danger A is added first; if A's related
     * identifier B is not yet listed, B is loaded and added with the same date, and then B's check
     * finds A already listed, so the walk stops.
     */
    private void addToStoplist(final Danger danger, final Date date) {
        voteStoplist.addEntryForDangerWithIdentifier(danger.getObjectIdentifier(), date);

        // a blank identifier means there is no related average speed danger
        if (!"          ".equals(danger.getAverageSpeedRelationObjectIdentifer())) {
            boolean hasObject = voteStoplist.hasEntryForDangerWithIdentifier(danger.getAverageSpeedRelationObjectIdentifer());
            if (!hasObject) {
                danger.getAverageSpeedRelationDanger(new Danger.LoadDangerHandler() {
                    @Override
                    public void onHandle(Danger danger) {
                        addToStoplist(danger, date);
                    }
                });
            }
        }
    }

    /**
     * Mirror of addToStoplist: after A is removed, a listed related danger B is loaded and
     * removed, and B's check on A then finds no entry, so the walk ends.
     */
    public void removeDangerFromStoplist(final Danger danger) {
        voteStoplist.removeEntryForDangerWithIdentifier(danger.getObjectIdentifier());

        if (!"          ".equals(danger.getAverageSpeedRelationObjectIdentifer())) {
            boolean hasObject = voteStoplist.hasEntryForDangerWithIdentifier(danger.getAverageSpeedRelationObjectIdentifer());
            if (hasObject) {
                danger.getAverageSpeedRelationDanger(new Danger.LoadDangerHandler() {
                    @Override
                    public void onHandle(Danger danger) {
                        removeDangerFromStoplist(danger);
                    }
                });
            }
        }
    }

    /**
     * Sends only the head of the queue. A null result removes that request, saves the queue and
     * recurses to send the next one; a non-null result leaves it at the head and clears the flag,
     * so it is retried on a later call such as the next network change. For example, three queued
     * votes that each get a null result go out one after another and leave an empty queue written
     * to the file.
     */
    public void sendDelayed() {
        if (!AntiRadarSystem.getInstance().isOnline()) return;

        final HashMap<String, Object> request;
        synchronized (delayedVotingRequests) {
            // Checked and set under the lock so that two threads calling at once cannot send the
            // same head twice.
            if (sendingDelayed || delayedVotingRequests.size() == 0) return;
            sendingDelayed = true;
            request = delayedVotingRequests.get(0);
        }

        DangerVoteRequest.voteRequestForDanger((String) request.get(DelayedReqFieldID),
                (Date) request.get(DelayedReqFieldDate),
                (Boolean) request.get(DelayedReqFieldVote) ? DangerVoteRequest.VoteType.Up : DangerVoteRequest.VoteType.Down,
                (Boolean) request.get(DelayedReqFieldRecordOnly), new DangerVoteRequest.OnlineDatabaseVoteRequestHandler() {
                    @Override
                    public void onlineDatabaseVoteRequestHandlerCompletion(Object result) {
                        synchronized (delayedVotingRequests) {
                            sendingDelayed = false;
                            if (result == null) {
                                // Removes the request by the map itself rather than by index,
                                // because loading may have inserted saved requests in front of it
                                // in the meantime.
                                delayedVotingRequests.remove(request);
                            }
                        }
                        if (result == null) {
                            storeDelayedRequestsAsync();
                            sendDelayed();
                        }
                    }
                });
    }

    @Override
    public void update(Observable observable, Object o) {
        this.sendDelayed();
    }

    private void loadDelayedRequestsAsync() {
        LogWriter.log(this.getClass().getSimpleName() + " loadDelayedRequestsAsync: submit");

        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                loadDelayedRequest();
            }
        });
    }

    /**
     * Saved requests are inserted ahead of any queued since construction, so older votes are sent
     * first.
     */
    private void loadDelayedRequest() {
        ArrayList<HashMap<String, Object>> loaded = (ArrayList<HashMap<String, Object>>) FileTools.loadObjectFromInternalStorage(context, STORAGE_FILENAME);
        if (loaded != null) {
            synchronized (delayedVotingRequests) {
                delayedVotingRequests.addAll(0, loaded);
            }
        }
    }

    /**
     * The file is written while the list's lock is held, so the saved copy never reflects a
     * half-finished add or remove.
     */
    private void storeDelayedRequestsAsync() {
        LogWriter.log(this.getClass().getSimpleName() + " storeDelayedRequestsAsync: submit");

        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (delayedVotingRequests) {
                    FileTools.saveObjectToInternalStorage(context, STORAGE_FILENAME, delayedVotingRequests);
                }
            }
        });
    }

    private void loadVotedListAsync() {
        LogWriter.log(this.getClass().getSimpleName() + " loadVotedListAsync: submit");

        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                loadVotedList();
            }
        });
    }

    private void loadVotedList() {
        votedDangers = (ArrayList<String>) FileTools.loadObjectFromInternalStorage(context, OLD_VOTED_LIST_FILENAME);
        if (votedDangers == null) {
            votedDangers = new ArrayList<>();
        }
    }

    /**
     * Online votes are sent directly with no completion handler and are not added to the queue;
     * offline votes are queued for sendDelayed.
     */
    private void voteForDanger(Danger danger, Date date, boolean votesUp, boolean justRecord) {
        if (AntiRadarSystem.getInstance().isOnline()) {
            DangerVoteRequest.VoteType voteType = votesUp ? DangerVoteRequest.VoteType.Up : DangerVoteRequest.VoteType.Down;
            DangerVoteRequest.voteRequestForDanger(danger.getObjectIdentifier(), date, voteType, justRecord, null);
        } else {
            saveRequestForDanger(danger.getObjectIdentifier(), date, votesUp, justRecord);
        }
    }

    /**
     * Checks the identifier again because this method takes a raw string; an invalid identifier is
     * dropped without queuing anything.
     */
    private void saveRequestForDanger(String dangerId, Date date, boolean votesUp, boolean justRecord) {
        if (Danger.isValidDangerObjectIdentifier(dangerId)) {
            HashMap<String, Object> request = new HashMap<>();
            request.put(DelayedReqFieldID, dangerId);
            request.put(DelayedReqFieldDate, date);
            request.put(DelayedReqFieldVote, votesUp);
            request.put(DelayedReqFieldRecordOnly, justRecord);

            synchronized (delayedVotingRequests) {
                delayedVotingRequests.add(request);
            }
            storeDelayedRequestsAsync();
        }
    }

    /**
     * Only SpeedCamera dangers stop the average speed tracker, and the tracker is stopped through
     * a call that takes no danger argument.
     */
    private void stopAverageSpeedTracker(Danger danger) {
        if (danger.getType() == DangerType.SpeedCamera) {
            averageSpeedTracker.manuallyStopTracking();
        }
    }
}
