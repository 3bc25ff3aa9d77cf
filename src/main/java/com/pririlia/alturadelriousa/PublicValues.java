/*
 * Application object shared by the activities, which cast getApplicationContext() to it. They use
 * it to keep the signed-in session in memory and to log analytics events. The session fields last
 * only as long as the process, while getUUID reads the stored value from Preferences on each call.
 */
package com.pririlia.alturadelriousa;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import preferences.Preferences;

public class PublicValues extends Application{

    // The manifest's signature permission: before API 33 the screens' receivers require it, so
    // only this app's own broadcasts reach them.
    public static final String OWN_BROADCAST_PERMISSION = "com.pririlia.alturadelriousa.permission.OWN_BROADCAST";

    /**
     * Session token set by the sign-in screen; clean() resets only this field and leaves the email
     * and ids unchanged.
     */
    private String token = null;
    private String firebaseUserId = null;
    private String email = null;
    private String firebaseCMToken = null;
    private String previousAction =  null;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Analytics is set up here, before any activity's onCreate, so createAnalyticsEvent works from
     * every screen.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        //Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        // Both values are milliseconds: a session counts after 20 seconds of activity, and the
        // session timeout is 500 ms.
        mFirebaseAnalytics.setMinimumSessionDuration(20000);
        mFirebaseAnalytics.setSessionTimeoutDuration(500);
    }

    void clean(){
        token = null;
    }

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }

    public String getFirebaseUserId() {
        return firebaseUserId;
    }

    public String getPreviousAction() {  return previousAction;  }

    public String getFirebaseCMToken() {
        return firebaseCMToken;
    }

    public String getUUID(){
        return new Preferences(getApplicationContext()).getUUID();
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirebaseUserId(String firebaseUserId) {
        this.firebaseUserId = firebaseUserId;
    }

    public void setFirebaseCMToken(String firebaseCMToken) {
        this.firebaseCMToken = firebaseCMToken;
    }

    /**
     * Logs pEventName with pMsg under the event_extra key; callers may pass null, as
     * PortsListActivity does.
     */
    public void createAnalyticsEvent(String pEventName, String pMsg){
        Bundle eventBundle = new Bundle();
        eventBundle.putString("event_extra", pMsg);
        mFirebaseAnalytics.logEvent(pEventName, eventBundle);
    }
}
