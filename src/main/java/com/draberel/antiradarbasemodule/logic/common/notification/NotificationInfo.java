/*
 * Holds a notification string and an untyped payload object; both are set only in the constructor
 * and have no setters.
 */
package com.draberel.antiradarbasemodule.logic.common.notification;

public class NotificationInfo {

    private String notification;
    private Object data;

    public NotificationInfo(String notification, Object data) {
        super();

        this.notification = notification;
        this.data = data;
    }

    public String getNotification() {
        return notification;
    }

    public Object getData() {
        return data;
    }
}
