/*
 * Keeps an in-memory list of danger identifiers the user has downvoted, each with a date, and
 * mirrors that list into the settings object. loadEntriesAsync replaces the list on the executor
 * with the one held by settings. Each add, remove or clear edits the list under the instance lock,
 * then queues a task that writes a copy back to settings and posts a VoteStoplistDidChange
 * notification carrying the identifier, or null after a clear. Public methods synchronize on the
 * instance, and the background writer takes the same lock while copying.
 */
package com.draberel.antiradarbasemodule.logic.voting_manager;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class VoteStoplist {

    /**
     * May be swapped for the list from settings by loadEntries, so methods touch it only while
     * holding the instance lock.
     */
    private ArrayList<VoteStoplistEntry> entries;

    public VoteStoplist() {
        entries = new ArrayList<VoteStoplistEntry>();
    }

    public void loadEntriesAsync() {
        LogWriter.log(this.getClass().getSimpleName() + " loadEntries: submit");

        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                loadEntries();
            }
        });
    }

    /**
     * When settings return a list it replaces the current one, including any entries added before
     * this task ran; a null result keeps the current list.
     */
    private synchronized void loadEntries() {
        ArrayList<VoteStoplistEntry> array = AntiRadarSystem.getInstance().getSettings().getVoteStoplistEntries();
        if (array != null) {
            entries = array;
        }
    }

    public synchronized int getEntryCount() {
        return entries.size();
    }

    public synchronized List<VoteStoplistEntry> getEntries() {
        // Returns a copy wrapped in a synchronized list, so callers can iterate over or change it
        // without affecting the stoplist itself.
        List<VoteStoplistEntry> result = Collections.synchronizedList(new ArrayList<VoteStoplistEntry>(entries));
        return (result);
    }

    public synchronized boolean hasEntryForDangerWithIdentifier(String dangerIdentifier) {
        int index = indexOfEntryWithDangerIdentifier(dangerIdentifier);

        return (index != -1);
    }

    /**
     * An identifier already present is ignored entirely: no new entry, no write to settings and no
     * notification.
     */
    public synchronized void addEntryForDangerWithIdentifier(final String dangerIdentifier, final Date date) {
        boolean hasEntry = hasEntryForDangerWithIdentifier(dangerIdentifier);
        if (!hasEntry) {
            VoteStoplistEntry entry = new VoteStoplistEntry(dangerIdentifier, date);
            entries.add(entry);
            synchronizeEntriesAsync(new OnCompletion() {
                @Override
                public void onCompletion(boolean isSuccess) {
                    NotificationCenter.getInstance().postNotification("VoteStoplistDidChange", dangerIdentifier);
                }
            });
        }
    }

    /**
     * Removes the first matching entry only; an unknown identifier changes nothing and posts
     * nothing.
     */
    public synchronized void removeEntryForDangerWithIdentifier(final String dangerIdentifier) {
        int index = indexOfEntryWithDangerIdentifier(dangerIdentifier);
        if (index != -1) {
            entries.remove(index);
            synchronizeEntriesAsync(new OnCompletion() {
                @Override
                public void onCompletion(boolean isSuccess) {
                    NotificationCenter.getInstance().postNotification("VoteStoplistDidChange", dangerIdentifier);
                }
            });
        }
    }

    /**
     * An already empty list causes no write and no notification; otherwise the notification is
     * posted with null instead of an identifier.
     */
    public synchronized void removeAllEntries() {
        if (entries.size() > 0) {
            entries.clear();
            synchronizeEntriesAsync(new OnCompletion() {
                @Override
                public void onCompletion(boolean isSuccess) {
                    NotificationCenter.getInstance().postNotification("VoteStoplistDidChange", null);
                }
            });
        }
    }

    /**
     * The write runs later on the executor and passes a copy of the list taken at that moment, so
     * it stores whatever the list holds then. The handler always receives true.
     */
    private void synchronizeEntriesAsync(final OnCompletion handler) {
        LogWriter.log(this.getClass().getSimpleName() + " synchronizeEntriesAsync: submit");

        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ArrayList<VoteStoplistEntry> snapshot;
                synchronized (VoteStoplist.this) {
                    snapshot = new ArrayList<VoteStoplistEntry>(entries);
                }
                AntiRadarSystem.getInstance().getSettings().setVoteStoplistEntries(snapshot);

                if (handler != null) {
                    handler.onCompletion(true);
                }
            }
        });
    }

    /**
     * Linear search comparing identifiers with equals, returning -1 when none match. The lock is
     * reentrant, so the synchronized callers that already hold it can call this.
     */
    private int indexOfEntryWithDangerIdentifier(String dangerIdentifier) {
        synchronized (this) {
            for (int i = 0; i < entries.size(); i++) {
                VoteStoplistEntry entry = entries.get(i);
                if (entry.getDangerIdentifier().equals(dangerIdentifier)) {
                    return i;
                }
            }

            return -1;
        }
    }
}
