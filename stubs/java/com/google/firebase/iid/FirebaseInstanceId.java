/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid): the registries here serve only
 * AndroidX-era versions that need a Firebase project and Google Play services. The token is made
 * once per process; the app keeps it for the install in its own settings once it has it.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    /**
     * The library's token is server-issued and survives restarts, unlike this UUID.
     */
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
