package com.draberel.antiradarbasemodule.logic.synchronization;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Key-value store kept in SharedPreferences under keyPrefix and mirrored to a server through a
 * SynchronizationClient. Each local change is marked pending until the server accepts it, and
 * pending changes are sent again on the next load. On load, the server's objects replace the ones
 * not pending; pending ones go through the conflict solver.
 */
public class Synchronizer {
    private static final String PREFERENCES_NAME = "Synchronizer";

    private SharedPreferences preferences;
    private String keyPrefix;
    private SynchronizationClient synchronizationClient;
    private SynchronizationConflictSolver conflictSolver;

    public Synchronizer(Context context, String keyPrefix, SynchronizationClient synchronizationClient, SynchronizationConflictSolver conflictSolver) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.keyPrefix = keyPrefix;
        this.synchronizationClient = synchronizationClient;
        this.conflictSolver = conflictSolver;
    }

    public synchronized void setObject(Serializable object, String identifier) {
        SharedPreferences.Editor editor = preferences.edit();
        putObject(editor, identifier, object);
        editor.putBoolean(pendingKey(identifier), true);
        editor.apply();
        sendObject(identifier, object);
    }

    public synchronized Serializable objectForIdentifier(String identifier) {
        return decode(preferences.getString(objectKey(identifier), null));
    }

    public synchronized void removeObjectWithIdentifier(String identifier) {
        setObject(null, identifier);
    }

    /**
     * Loads the server's objects, merges them and then sends the changes still pending.
     */
    public void loadObjectsAsync() {
        synchronizationClient.loadObjectsWithHandler(new SynchronizationClient.SynchronizationLoadHandler() {
            @Override
            public void onHandle(Map<String, Serializable> objects, Object error) {
                if (objects != null) {
                    mergeServerObjects(objects);
                } else {
                    LogWriter.log("Synchronizer " + keyPrefix + " load failed: " + error);
                }
                sendPendingObjects();
            }
        });
    }

    private synchronized void mergeServerObjects(Map<String, Serializable> serverObjects) {
        Set<String> pendingIdentifiers = identifiersWithKeyPrefix(pendingKey(""));
        SharedPreferences.Editor editor = preferences.edit();

        for (String identifier : identifiersWithKeyPrefix(objectKey(""))) {
            if (!serverObjects.containsKey(identifier) && !pendingIdentifiers.contains(identifier)) {
                editor.remove(objectKey(identifier));
            }
        }

        for (Map.Entry<String, Serializable> entry : serverObjects.entrySet()) {
            String identifier = entry.getKey();
            Serializable object = entry.getValue();
            if (pendingIdentifiers.contains(identifier)) {
                object = conflictSolver.solveConflict(objectForIdentifier(identifier), object);
                if (isEqual(object, entry.getValue())) {
                    editor.remove(pendingKey(identifier));
                }
            }
            putObject(editor, identifier, object);
        }
        editor.apply();
    }

    private synchronized void sendPendingObjects() {
        for (String identifier : identifiersWithKeyPrefix(pendingKey(""))) {
            sendObject(identifier, objectForIdentifier(identifier));
        }
    }

    private void sendObject(final String identifier, final Serializable object) {
        SynchronizationClient.SynchronizationHandler handler = new SynchronizationClient.SynchronizationHandler() {
            @Override
            public void onHandle(boolean success, Object error) {
                if (success) {
                    objectDidSend(identifier, object);
                }
            }
        };

        if (object == null) {
            synchronizationClient.removeObjectForIdentifier(identifier, handler);
        } else {
            synchronizationClient.updateObject(object, identifier, handler);
        }
    }

    /**
     * A change made while the object was being sent stays pending.
     */
    private synchronized void objectDidSend(String identifier, Serializable object) {
        if (isEqual(objectForIdentifier(identifier), object)) {
            preferences.edit().remove(pendingKey(identifier)).apply();
        }
    }

    private Set<String> identifiersWithKeyPrefix(String prefix) {
        Set<String> identifiers = new HashSet<>();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                identifiers.add(key.substring(prefix.length()));
            }
        }
        return identifiers;
    }

    private void putObject(SharedPreferences.Editor editor, String identifier, Serializable object) {
        if (object == null) {
            editor.remove(objectKey(identifier));
        } else {
            editor.putString(objectKey(identifier), encode(object));
        }
    }

    private String objectKey(String identifier) {
        return keyPrefix + "Object." + identifier;
    }

    private String pendingKey(String identifier) {
        return keyPrefix + "Pending." + identifier;
    }

    private static boolean isEqual(Serializable object1, Serializable object2) {
        return (object1 == null) ? (object2 == null) : object1.equals(object2);
    }

    private static String encode(Serializable object) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
            objectStream.writeObject(object);
            objectStream.close();
            return Base64.encodeToString(byteStream.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            LogWriter.logException(e);
            return null;
        }
    }

    private static Serializable decode(String string) {
        if (string == null) {
            return null;
        }
        try {
            ObjectInputStream objectStream = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(string, Base64.NO_WRAP)));
            Serializable object = (Serializable) objectStream.readObject();
            objectStream.close();
            return object;
        } catch (Exception e) {
            LogWriter.logException(e);
            return null;
        }
    }
}
