package com.draberel.antiradarbasemodule.logic.synchronization;

import java.io.Serializable;
import java.util.Map;

/**
 * Server side of a Synchronizer: stores, removes and lists objects by identifier.
 */
public interface SynchronizationClient {

    interface SynchronizationHandler {
        void onHandle(boolean success, Object error);
    }

    interface SynchronizationLoadHandler {
        /**
         * objects is null when loading failed.
         */
        void onHandle(Map<String, Serializable> objects, Object error);
    }

    void updateObject(Serializable object, String identifier, SynchronizationHandler handler);

    void removeObjectForIdentifier(String identifier, SynchronizationHandler handler);

    void loadObjectsWithHandler(SynchronizationLoadHandler handler);
}
