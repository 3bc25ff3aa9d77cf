package com.pririlia.alturadelriousa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsChooseAPortWhenNoPortIsChosen() {
        PublicValues app = (PublicValues) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutPortSelect).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutPortInfo2).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvWeatherTemp).getVisibility());
    }
}
