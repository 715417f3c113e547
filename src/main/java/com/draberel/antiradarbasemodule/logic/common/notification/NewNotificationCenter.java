/*
 * Keeps one shared registry that maps each notification name to a set of observer callbacks and,
 * on notify, calls every observer registered under that name on the calling thread. Add and remove
 * lock the instance; notify copies the set under the same lock and calls out after releasing it,
 * so a callback may add or remove observers without disturbing the running loop.
 */
package com.draberel.antiradarbasemodule.logic.common.notification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NewNotificationCenter {

    public static NewNotificationCenter instance = new NewNotificationCenter();

    private NewNotificationCenter() {
    }

    /**
     * A HashSet per name, so adding an equal observer twice under one name keeps a single entry.
     */
    private Map<String, Set<Observer>> observerEntries = new HashMap<>();

    public interface Observer {
        void onNotification(String notificationName, Map<String, Object> userInfo);
    }

    public synchronized void addObserver(String notificationName, Observer observer) {
        Set<Observer> entries = observerEntries.get(notificationName);
        if (entries == null) {
            entries  = new HashSet<>();
            observerEntries.put(notificationName, entries);
        }
        entries.add(observer);
    }

    public synchronized void removeObserver(String notificationName, Observer observer) {
        Set<Observer> entries = observerEntries.get(notificationName);
        if (entries == null) {
            return;
        }
        entries.remove(observer);
    }

    public void notifyObservers(String notificationName) {
        // Observers reached through this overload receive null as userInfo.
        this.notifyObservers(notificationName, null);
    }

    public void notifyObservers(String notificationName, Map<String, Object> userInfo) {
        Object[] observers = null;
        synchronized (this) {
            Set<Observer> observersSet = observerEntries.get(notificationName);
            if (observersSet != null) {
                observers = observersSet.toArray();
            }
        }
        if (observers == null) {
            return;
        }
        for (Object object : observers) {
            Observer observer = (Observer)object;
            observer.onNotification(notificationName, userInfo);
        }
    }
}
