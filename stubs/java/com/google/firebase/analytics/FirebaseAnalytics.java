/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics): the registries here serve only
 * AndroidX-era versions that need a Firebase project. There is no analytics server: events are
 * written to the device log.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static class Event {
        public static final String APP_OPEN = "app_open";
        public static final String SELECT_CONTENT = "select_content";
    }

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // No name check here; the library limits event names to 40 characters.
        Log.d(TAG, "Event " + name + (params != null ? " " + params : ""));
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        // The activity and the class override are ignored.
        Log.d(TAG, "Screen " + screenName);
    }
}
