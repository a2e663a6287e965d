/*
 * Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks): the registries here serve
 * only AndroidX-era versions that need a Firebase project and Google Play services. A link is the
 * data URI of the intent that opened the app, as the host hands it in.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

    private static FirebaseDynamicLinks instance;

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    /**
     * Completes with null when the intent carries no data URI.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return Tasks.forResult(null);
        }
        // Any data URI counts; the library accepts only Dynamic Links, resolving short ones
        // online.
        return Tasks.forResult(new PendingDynamicLinkData(intent.getData()));
    }
}
