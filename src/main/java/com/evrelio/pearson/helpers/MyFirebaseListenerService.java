package com.evrelio.pearson.helpers;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * This class extends FirebaseMessagingService (in order to listen to Firebase push notifications)
 * and just receives the push notifications and forwards them to the app
 */
public class MyFirebaseListenerService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseListenerService.class.getSimpleName();
    private static final int NOTIFICATION_TYPE = 1000;

    public MyFirebaseListenerService() {
    }

    /**
     * Only data messages that carry an "action" key are forwarded. Messages without a notification
     * payload make getNotification() return null, and are then forwarded without title or body.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "Firebase message received");

        for (String key: data.keySet()) {
            Log.d(TAG, String.format("Firebase notification data (%s %s)", key, data.get(key)));
        }
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String messageBody = notification != null ? notification.getBody() : null;
        String title = notification != null ? notification.getTitle() : null;
        String action = notification != null ? notification.getClickAction() : null;
        String sound = notification != null ? notification.getSound() : null;

        if (data.containsKey("action")) {
            String actionData = data.get("action");
            Log.d(TAG, "Push Data: " + actionData);

            showNotification(title, messageBody, actionData);
        } else {
            Log.d(TAG, "Error in notification: No action data");
        }
    }

    private void showNotification(String title, String messageBody, String actionData) {
        // Forward the notification to the app through a local broadcast.
        Intent i = new Intent("ACTIVE_NOTIFICATION");
        i.putExtra("action", actionData);
        i.putExtra("title", title);
        i.putExtra("body", messageBody);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

    }
}
