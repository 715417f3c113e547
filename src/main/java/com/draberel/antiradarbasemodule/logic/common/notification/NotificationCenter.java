/*
 * Delivers named notifications through one java.util.Observable per name, created on the first
 * addObserver for that name and kept afterwards. postNotification first fires the same name on
 * NewNotificationCenter without user info, then passes the posted object to that name's Observable
 * observers. A static map records, per name, one observer for each observer class name, so adding
 * another instance of a class replaces the earlier one, and removeObserver works by class rather
 * than by instance.
 */
package com.draberel.antiradarbasemodule.logic.common.notification;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationCenter {

    private static NotificationCenter ourInstance = new NotificationCenter();

    private ConcurrentHashMap<String, NotificationCenterObservable> observables = new ConcurrentHashMap<>();

    private static ConcurrentHashMap<String, ConcurrentHashMap<String, Observer>> addedObservers = new ConcurrentHashMap<>();

    private NotificationCenter() {
    }

    public static NotificationCenter getInstance() {
        return ourInstance;
    }

    /**
     * Reverse lookup by a linear scan of the name map; returns null when the Observable is not
     * registered here.
     */
    public String getNotificationNameFromObservable(Observable observable) {
        synchronized (this) {
            if (observables.containsValue(observable)) {
                for (Map.Entry<String, NotificationCenterObservable> entry : observables.entrySet()) {
                    if (observable.equals(entry.getValue())) {
                        return entry.getKey();
                    }
                }
            }
        }
        return null;
    }

    public void addObserver(String notificationName, Observer observer) {
        final NotificationCenterObservable observable;
        NotificationCenterObservable localObservable = observables.get(notificationName);
        if (localObservable == null) {
            localObservable = new NotificationCenterObservable();
            // putIfAbsent settles a race between two first subscribers: the loser adopts the
            // stored Observable, so both end up on the same one.
            NotificationCenterObservable existing = observables.putIfAbsent(notificationName, localObservable);
            if (existing != null) {
                localObservable = existing;
            }
        }
        observable = localObservable;

        addObserverWCheck(notificationName, observable, observer);
    }

    public void removeObserver(String notificationName, Observer observer) {
        NotificationCenterObservable observable = observables.get(notificationName);
        if (observable != null) {
            if (addedObservers.containsKey(notificationName)) {
                ConcurrentHashMap<String, Observer> currentObservers = addedObservers.get(notificationName);
                // Removes whichever stored observer has the same class as the one passed, even
                // when it is a different instance.
                currentObservers = deleteOldObserver(currentObservers, observable, observer);
                addedObservers.put(notificationName, currentObservers);
            }
        }
    }

    public void postNotification(String notificationName, Object object) {

        NewNotificationCenter.instance.notifyObservers(notificationName);

        NotificationCenterObservable notificationCenterObservable = observables.get(notificationName);
        if (notificationCenterObservable != null) {
            notificationCenterObservable.notifyObservers(object);
        }
    }

    private class NotificationCenterObservable extends Observable{

        @Override
        public void notifyObservers(Object arg) {
            // Without setChanged the inherited notifyObservers returns without calling anyone; the
            // inherited method clears the flag again before it delivers.
            setChanged();
            super.notifyObservers(arg);
        }
    }

    // Keeps only one observer per observer class for each notification name
    private void addObserverWCheck(String notificationName, NotificationCenterObservable observable, Observer observer) {
        ConcurrentHashMap<String, Observer> currentObservers = new ConcurrentHashMap<String, Observer>();
        if (addedObservers.containsKey(notificationName)) {
            currentObservers = deleteOldObserver(addedObservers.get(notificationName), observable, observer);
        }
        // Example: adding instance A1 and then A2 of class A under one name; the second call finds
        // A1 under A's class name, deletes it from the Observable, then stores and subscribes A2,
        // leaving only A2.
        currentObservers.put(observer.getClass().getName(), observer);
        addedObservers.put(notificationName, currentObservers);
        observable.addObserver(observer);
    }

    private ConcurrentHashMap<String, Observer> deleteOldObserver(ConcurrentHashMap<String, Observer> currentObservers, NotificationCenterObservable observable, Observer observer) {
        Observer observerToDelete = currentObservers.get(observer.getClass().getName());
        observable.deleteObserver(observerToDelete);
        currentObservers.remove(observer.getClass().getName());
        return currentObservers;
    }
}
