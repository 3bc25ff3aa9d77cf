/*
 * Robolectric tests of the main screen. Each test builds MainActivity from the package's launcher
 * intent, sometimes after saving a port code in Preferences. It then pumps the main looper with
 * AppHarness.pumpUntil until the asynchronous replies have filled the views, and checks texts,
 * visibilities, colours and the intents the screen starts. Tests that read port data call
 * AppHarness.server() before any screen makes its requests. Menu actions are driven by passing
 * RoboMenuItem objects straight to onOptionsItemSelected, so no real menu is inflated or opened.
 */
package com.pririlia.alturadelriousa;

import static com.pririlia.alturadelriousa.AppHarness.app;
import static com.pririlia.alturadelriousa.AppHarness.pumpUntil;
import static com.pririlia.alturadelriousa.AppHarness.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import preferences.Preferences;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds the activity with the package's launcher intent, so getIntent() gives what a
     * home-screen start would. setup() takes the activity through create, start and resume and
     * makes it visible before returning, so its views can be queried at once.
     */
    private static MainActivity launch() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Starts the main screen on a chosen port and waits for its readings. */
    private static MainActivity launchOn(String portCode) {
        server();
        // The port code is stored before launch() so that the activity finds it from its first
        // setup.
        new Preferences(app()).setPortCode(portCode);
        MainActivity activity = launch();
        // An empty tvAlertValue means the readings have not arrived yet. Waiting on it, and not on
        // a fixed delay, keeps every assertion after launchOn from racing the reply.
        pumpUntil(() -> text(activity, R.id.tvAlertValue).length() > 0);
        return activity;
    }

    /**
     * The cast is unchecked: an id that is not a TextView throws ClassCastException, and an id
     * with no view in the layout throws NullPointerException.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherShowsChooseAPortWhenNoPortIsChosen() {
        // There is no server and no saved port here. The chooser is shown, the second info block
        // is GONE, and the temperature is INVISIBLE, so it keeps its space, not GONE.
        MainActivity activity = launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutPortSelect).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutPortInfo2).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvWeatherTemp).getVisibility());
    }

    @Test
    public void portInformationShowsTheReadingsAndTheWeatherHeaderAndIsCached() {
        MainActivity activity = launchOn("STL02");

        // STL02 yields the St. Louis title, a variation in feet inside parentheses, the Moderate
        // state, the alert text without the evacuation text, and a rising-level icon.
        assertEquals("Puerto: St. Louis", text(activity, R.id.tvTitle));
        assertEquals("(0.8 Ft.)", text(activity, R.id.tvVariation));
        assertEquals("Estado: Moderate", text(activity, R.id.tvStatus));
        assertEquals(app().getString(R.string.there_are_alert), text(activity, R.id.tvAlert));
        assertEquals(app().getString(R.string.no_evacuation_alert), text(activity, R.id.tvEvacuation));
        assertEquals("Max:41 \u00B0F", text(activity, R.id.tvWeatherHigh));
        assertEquals(R.drawable.status_up, shadowOf(((ImageView) activity.findViewById(R.id.ivStatus)).getDrawable()).getCreatedFromResId());
        assertEquals(app().getColor(R.color.portQualityOk), quality(activity));
        // The title shown on screen is also written to Preferences as the port name; a new
        // Preferences instance reads it back.
        assertEquals("Puerto: St. Louis", new Preferences(app()).getPortName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvWeatherTemp).getVisibility());

        // Tapping the contact block must start PortContactInfoActivity, carrying the same code
        // under the port_code extra. If nothing was started, getNextStartedActivity gives null and
        // the next line throws.
        activity.findViewById(R.id.rlContactInfo).performClick();
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(PortContactInfoActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals("STL02", contact.getStringExtra("port_code"));
    }

    @Test
    public void alertAndEvacuationTextsAtAndUnderTheirLevels() {
        // At its evacuation level, VKS05 shows the same there_are_alert string in both the alert
        // and the evacuation views.
        MainActivity atEvacuation = launchOn("VKS05");
        assertEquals(app().getString(R.string.there_are_alert), text(atEvacuation, R.id.tvAlert));
        assertEquals(app().getString(R.string.there_are_alert), text(atEvacuation, R.id.tvEvacuation));

        // RDG19 shows the no-alert texts, and it gives "Max:- °C": a dash where the high should
        // be, and Celsius as the unit.
        MainActivity noLevels = launchOn("RDG19");
        assertEquals(app().getString(R.string.no_alert), text(noLevels, R.id.tvAlert));
        assertEquals(app().getString(R.string.no_evacuation_alert), text(noLevels, R.id.tvEvacuation));
        assertEquals("Max:- \u00B0C", text(noLevels, R.id.tvWeatherHigh));
    }

    @Test
    public void qualityColourFollowsSdThenOutdated() {
        // Each launchOn builds a new activity; these two ports select the two quality colours
        // other than portQualityOk.
        assertEquals(app().getColor(R.color.portQualitySe), quality(launchOn("BIS12")));
        assertEquals(app().getColor(R.color.portQualityOutdated), quality(launchOn("TUL14")));
    }

    @Test
    public void choosingAPortElsewhereRefreshesTheInformation() {
        server();
        MainActivity activity = launch();
        // The screen reacts to a REFRESH_PORT broadcast sent from outside, with no relaunch. The
        // only check is the wait for the Cairo title.
        app().sendBroadcast(new Intent("com.pririlia.alturadelriousa.REFRESH_PORT").putExtra("port_code", "CAI06"));
        pumpUntil(() -> text(activity, R.id.tvTitle).equals("Puerto: Cairo"));
    }

    @Test
    public void portInformationViewRecreatedOnTheSameFragmentListensOnce() {
        // Detaching and attaching the fragment with commitNow destroys and recreates its view
        // synchronously, with no looper pump between the steps.
        MainActivity activity = launch();
        android.app.Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.container);
        activity.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getFragmentManager().beginTransaction().attach(fragment).commitNow();

        int listening = 0;
        // Receivers are matched by class-name prefix, so inner and anonymous classes of
        // PortInformationFragment count too. Exactly one means the recreated view did not register
        // a second receiver.
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver().getClass().getName().startsWith("fragments.PortInformationFragment")) {
                listening++;
            }
        }
        assertEquals(1, listening);
    }

    @Test
    public void weatherShowsConditionLocationAstronomyAndForecasts() {
        MainActivity activity = launchOn("MSP01");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_weather));
        // The forecasts view exists only after the weather screen replaces the content, so the
        // condition checks that it is not null before it reads the adapter.
        pumpUntil(() -> activity.findViewById(R.id.lvForecasts) != null
                && ((ListView) activity.findViewById(R.id.lvForecasts)).getAdapter() != null);

        assertEquals("Minneapolis, MN, United States", text(activity, R.id.tvLocation));
        assertEquals("Nieve", text(activity, R.id.tvDescription));
        assertEquals("71%", text(activity, R.id.tvHumidity));
        assertEquals("9 mph", text(activity, R.id.tvSpeed));
        // MSP01 is expected to list two forecast rows.
        assertEquals(2, ((ListView) activity.findViewById(R.id.lvForecasts)).getAdapter().getCount());
    }

    @Test
    public void weatherOfAPortWithoutDataShowsDashes() {
        MainActivity activity = launchOn("PIT09");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_weather));
        // A port with no weather shows "--" in the text fields and an empty forecast list. The
        // list must still have an adapter, or the last assertion throws.
        pumpUntil(() -> activity.findViewById(R.id.tvLocation) != null && text(activity, R.id.tvLocation).equals("--"));
        assertEquals("--", text(activity, R.id.tvSunrise));
        assertEquals(0, ((ListView) activity.findViewById(R.id.lvForecasts)).getAdapter().getCount());
    }

    @Test
    public void supportUsOpensTheThankYouScreenThatRecordsToday() {
        MainActivity activity = launch();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_support_us));
        pumpUntil(() -> activity.findViewById(R.id.btCallVideoReward) != null);
        // The reward button starts SupportUsActivity. Building that activity from the captured
        // intent is what writes the reward date.
        activity.findViewById(R.id.btCallVideoReward).performClick();

        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(SupportUsActivity.class.getName(), support.getComponent().getClassName());
        Robolectric.buildActivity(SupportUsActivity.class, support).setup();
        // Today is formatted as yyyy-MM-dd in the default time zone and must equal the stored
        // rewarded date.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        assertEquals(today, new Preferences(app()).getRewardedDate());
    }

    @Test
    public void theMenuOpensTheOtherScreens() {
        MainActivity activity = launch();
        // items and screens are parallel arrays of equal length: the item at index i must return
        // true and start the screen at the same index. getNextStartedActivity removes each intent
        // as it reads it, so every loop pass sees only its own intent.
        int[] items = {R.id.action_ports_list, R.id.action_favorite_ports, R.id.action_alert_ports,
                R.id.action_notification_settings, R.id.action_sign_in};
        Class<?>[] screens = {PortsListActivity.class, FavoritePortsActivity.class, AlertPortsActivity.class,
                NotificationSettingsActivity.class, SignInActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(items[i])));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * The quality background must be a plain ColorDrawable; any other drawable throws
     * ClassCastException here.
     */
    private static int quality(MainActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.layoutPortQuality).getBackground()).getColor();
    }
}
