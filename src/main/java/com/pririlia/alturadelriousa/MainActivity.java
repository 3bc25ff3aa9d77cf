/*
 * The main screen hosts one fragment at a time in R.id.container, starting with port information.
 * Menu choices either swap the fragment or start another activity. Each swap replaces whatever the
 * container held, with no back stack. Every creation also records an analytics event through the
 * application object.
 */
package com.pririlia.alturadelriousa;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import fragments.PortInformationFragment;
import fragments.SupportUsFragment;
import fragments.WeatherInformationFragment;

/**
 * The launcher: a header with the weather of the chosen port over a container that shows one
 * fragment at a time, the port information first. The menu switches fragments and opens the other
 * screens.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This runs only on a fresh start. After a recreation the fragment manager restores the
        // fragment that was shown, and adding one here would replace it.
        if (savedInstanceState == null) {
            showFragment(PortInformationFragment.newInstance(null));
        }

        ((PublicValues) getApplicationContext()).createAnalyticsEvent("main_activity", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks an item as handled. Ids not listed are passed on to the superclass.
        switch (item.getItemId()) {
            case R.id.action_port_information:
                showFragment(PortInformationFragment.newInstance(null));
                return true;
            case R.id.action_weather:
                showFragment(WeatherInformationFragment.newInstance(null));
                return true;
            case R.id.action_support_us:
                showFragment(SupportUsFragment.newInstance(null));
                return true;
            case R.id.action_ports_list:
                startActivity(new Intent(this, PortsListActivity.class));
                return true;
            case R.id.action_favorite_ports:
                startActivity(new Intent(this, FavoritePortsActivity.class));
                return true;
            case R.id.action_alert_ports:
                startActivity(new Intent(this, AlertPortsActivity.class));
                return true;
            case R.id.action_notification_settings:
                startActivity(new Intent(this, NotificationSettingsActivity.class));
                return true;
            case R.id.action_sign_in:
                startActivity(new Intent(this, SignInActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showFragment(Fragment fragment) {
        // No addToBackStack, so Back leaves the activity instead of returning to the previous
        // fragment. commit only schedules the transaction, and the new fragment appears once it
        // runs.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
