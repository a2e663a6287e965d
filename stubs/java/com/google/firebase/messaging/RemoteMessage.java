/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): the registries here serve
 * only AndroidX-era versions that need a Firebase project and Google Play services. The public
 * constructors let the host build the message it hands in.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /**
     * @param notification null for a data-only message
     */
    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;
        private final String clickAction;
        private final String sound;

        public Notification(String title, String body, String clickAction, String sound) {
            this.title = title;
            this.body = body;
            this.clickAction = clickAction;
            this.sound = sound;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getClickAction() {
            return clickAction;
        }

        public String getSound() {
            return sound;
        }
    }
}
