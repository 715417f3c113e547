/*
 * Remembers, for each danger identifier, the danger's data at the time of the user's last vote,
 * and persists that map to a file in internal storage. VotingManager asks shouldVoteForDanger
 * before voting, stores data after a vote and removes it when a vote is cancelled. loadEntries
 * replaces the map with the file's contents and falls back to an empty map on a null load, so it
 * must run before earlier votes can be seen.
 */
package com.draberel.antiradarbasemodule.logic.voting_manager;

import android.content.Context;

import com.draberel.android_tools.FileTools;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.danger.Danger;

import java.util.HashMap;

public class VoteStorage {
    private String fileName;
    private Context context;
    private HashMap<String, VoteDangerData> dangerDataMap;

    public VoteStorage(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
        dangerDataMap = new HashMap<>();
    }

    public String getFileName() {
        return (fileName);
    }

    public void loadEntries() {
        dangerDataMap = (HashMap<String, VoteDangerData>) FileTools.loadObjectFromInternalStorage(context, fileName);
        if (dangerDataMap == null) {
            dangerDataMap = new HashMap<>();
        }
    }

    /**
     * True when no vote is stored for the identifier, or when the danger's current fields differ
     * from the stored ones. For example, a vote stored with speed limit 60 and a danger now
     * reporting 80 makes equals fail, so the method returns true and allows a fresh vote.
     */
    public synchronized boolean shouldVoteForDanger(Danger danger) {
        VoteDangerData voteData = dangerDataMap.get(danger.getObjectIdentifier());

        if (voteData == null) {
            return (true);
        } else {
            VoteDangerData dangerData = dataForDanger(danger);
            return (!dangerData.equals(voteData));
        }
    }

    /**
     * Overwrites any earlier entry for the identifier and rewrites the whole map to the file on
     * the calling thread while holding the lock.
     */
    public synchronized void storeVoteForDanger(Danger danger) {
        VoteDangerData voteData = dataForDanger(danger);
        dangerDataMap.put(danger.getObjectIdentifier(), voteData);
        FileTools.saveObjectToInternalStorage(context, fileName, dangerDataMap);
    }

    /**
     * The removal and the file rewrite run later on the executor, so a check made right after this
     * call may still see the old vote.
     */
    public void removeVoteForDangerWithIdentifierAsync(final String dangerIdentifier) {
        LogWriter.log(this.getClass().getSimpleName() + " removeVoteForDangerWithIdentifierAsync: submit");
        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                removeVoteForDangerWithIdentifier(dangerIdentifier);
            }
        });
    }

    private synchronized void removeVoteForDangerWithIdentifier(String dangerIdentifier) {
        dangerDataMap.remove(dangerIdentifier);
        FileTools.saveObjectToInternalStorage(context, fileName, dangerDataMap);
    }

    private VoteDangerData dataForDanger(Danger danger) {
        return new VoteDangerData(danger.getType(), danger.getDirectionType(),
                danger.getDirection(), danger.getSpeedLimit(), danger.getShotType(), danger.getFlags());
    }
}
