/*
 * Specialises Synchronizer for like values keyed by danger identifier, adding boolean-flavoured
 * wrappers over its generic setObject and objectForIdentifier. The static factory wires a
 * LikeSynchronizationClient and a replace conflict solver with the "Likes." key prefix; the public
 * constructor lets callers supply other parts.
 */
package com.draberel.antiradarbasemodule.logic.voting_manager.likes;

import android.content.Context;

import com.draberel.antiradarbasemodule.logic.synchronization.SynchronizationClient;
import com.draberel.antiradarbasemodule.logic.synchronization.SynchronizationConflictSolver;
import com.draberel.antiradarbasemodule.logic.synchronization.SynchronizationReplaceConflictSolver;
import com.draberel.antiradarbasemodule.logic.synchronization.Synchronizer;

import java.io.Serializable;

public class LikesSynchronizer extends Synchronizer {

    public LikesSynchronizer(Context context, String keyPrefix, SynchronizationClient synchronizationClient, SynchronizationConflictSolver conflictSolver) {
        super(context, keyPrefix, synchronizationClient, conflictSolver);
    }

    // Default synchronizer
    public static LikesSynchronizer defaultLikeSynchronizer(Context context) {
        LikeSynchronizationClient client = new LikeSynchronizationClient();
        SynchronizationConflictSolver conflictSolver = new SynchronizationReplaceConflictSolver();

        // The "Likes." prefix is handed to Synchronizer together with the client and solver built
        // above.
        return new LikesSynchronizer(context, "Likes.", client, conflictSolver);
    }

    // Public interface
    public void setLiked(boolean liked, String identificator) {
        // The boolean is autoboxed to a Boolean, matching the values LikeSynchronizationClient
        // sends and loads.
        setObject(liked, identificator);
    }

    public Serializable likeValueForDangerWithIdentifier(String identificator) {
        // The result is a Serializable rather than a Boolean; entries loaded through
        // LikeSynchronizationClient hold Booleans.
        return objectForIdentifier(identificator);
    }
}
