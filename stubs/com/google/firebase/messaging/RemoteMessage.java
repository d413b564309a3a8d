// Stand-in for the Firebase Messaging push message: a notification (body, click action) and a data map.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /** A message as a push with a notification payload arrives. */
    public RemoteMessage(Map<String, String> data, String body, String clickAction) {
        this.data = data;
        this.notification = new Notification(body, clickAction);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String body;
        private final String clickAction;

        Notification(String body, String clickAction) {
            this.body = body;
            this.clickAction = clickAction;
        }

        public String getBody() {
            return body;
        }

        public String getClickAction() {
            return clickAction;
        }
    }
}
