/*
 * A thank-you screen for supporting the app. Opening it stores the current date as the rewarded
 * date in Preferences and records an analytics event. Because savedInstanceState is not checked,
 * both happen on every creation, recreations after rotation included.
 */
package com.pririlia.alturadelriousa;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import helpers.UtilsHelper;

import preferences.Preferences;

/**
 * Thanks the user for the support and records today as the rewarded date.
 */
public class SupportUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_us);

        getSupportActionBar().setTitle(R.string.title_activity_support_us);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Preferences preferences = new Preferences(getApplicationContext());
        preferences.setRewardedDate(UtilsHelper.currentDate());

        ((PublicValues) getApplicationContext()).createAnalyticsEvent("support_us_activity", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
