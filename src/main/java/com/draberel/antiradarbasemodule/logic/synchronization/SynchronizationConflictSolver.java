package com.draberel.antiradarbasemodule.logic.synchronization;

import java.io.Serializable;

/**
 * Decides the value of an object changed locally but not yet sent, when the server holds another
 * value for it. Null means the object is removed.
 */
public interface SynchronizationConflictSolver {
    Serializable solveConflict(Serializable localObject, Serializable serverObject);
}
