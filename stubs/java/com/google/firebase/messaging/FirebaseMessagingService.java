/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): the registries here serve
 * only AndroidX-era versions that need a Firebase project and Google Play services. No message
 * comes from a server; the host hands one in by calling onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
