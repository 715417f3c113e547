package com.draberel.antiradarbasemodule.logic.synchronization;

import java.io.Serializable;

/**
 * The local change replaces the server value.
 */
public class SynchronizationReplaceConflictSolver implements SynchronizationConflictSolver {

    public SynchronizationReplaceConflictSolver() {}

    @Override
    public Serializable solveConflict(Serializable localObject, Serializable serverObject) {
        return localObject;
    }
}
