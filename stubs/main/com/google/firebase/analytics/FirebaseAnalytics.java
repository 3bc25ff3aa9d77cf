/*
 * Stand-in for Google's FirebaseAnalytics, which no registry here serves as a jar. It holds only
 * the members that the app calls and writes each event to the log instead of sending it.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;
    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setMinimumSessionDuration(long milliseconds) {
    }

    public void setSessionTimeoutDuration(long milliseconds) {
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            Log.i("FirebaseAnalytics", "event " + name + " " + params);
        }
    }
}
