/*
 * Screen that shows the user's notification topics and two port notification settings: a distance
 * threshold on a seek bar and an on/off check box. onCreate registers one broadcast receiver,
 * disables both controls, then asks RestClientUsage for the saved settings and the topic list. The
 * receiver acts on the intent action: a topics reply rebuilds the list adapter, and a settings
 * reply loads the controls. Every get or update settings reply, success or error, re-enables the
 * controls. Any change by the user sends the current values back and disables the controls until
 * the next settings reply.
 */
package com.pririlia.alturadelriousa;

import adapters.NotificationTopicsAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import api.RestClient;
import api.RestClientUsage;

import helpers.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import preferences.Preferences;

public class NotificationSettingsActivity extends AppCompatActivity {

    Preferences preferences;
    ListView list;
    NotificationTopicsAdapter adapter;

    /**
     * Registered in createOwnBroadcastReceiver during onCreate and unregistered in onDestroy, so
     * it only receives while the activity exists.
     */
    BroadcastReceiver awaitingForRequest;

    private SwipeRefreshLayout swipeContainer;

    /**
     * One map per topic with the keys name, key, subscribed and description; it is cleared and
     * refilled on each successful topics reply and then handed to a new adapter.
     */
    ArrayList<HashMap<String, String>> aTopics = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);

        // Show the Up button in the action bar.
        getSupportActionBar().setTitle(R.string.title_activity_notification_topics);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The receiver is registered before either request is sent.
        createOwnBroadcastReceiver();

        // This disables the controls until the saved settings have been handled by the receiver.
        initializeControls();

        // Both requests are sent back to back; their replies are told apart by action and handled
        // independently.
        notificationSettingsGetRequest();
        notificationTopicsRequest();

        // report the screen to analytics
        PublicValues application = (PublicValues) getApplicationContext();
        application.createAnalyticsEvent("notification_settings_activity", null);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate; unregistering a receiver that is not
        // registered throws, so the two must stay matched.
        unregisterReceiver(awaitingForRequest);
    }

    private void createOwnBroadcastReceiver() {
        awaitingForRequest = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("com.pririlia.alturadelriousa.INTENT_NOTIFICATION_TOPICS_OK")){
                    // define as the value that is return when the download finishes correctly is 0
                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");
                    String data = intent.getStringExtra("data");

                    if(code == 0){
                        processServerData(data);
                    }else{
                        DialogHelper.showDialog(NotificationSettingsActivity.this,
                            "Error",
                            "Razón: " + message,
                            false);
                    }

                }else if(intent.getAction().equals("com.pririlia.alturadelriousa.INTENT_NOTIFICATION_TOPICS_ERROR")){
                    String message = intent.getStringExtra("message");

                    DialogHelper.showDialog(NotificationSettingsActivity.this,
                            "Error",
                            "Razón: " + message,
                            false);

                }else if(intent.getAction().equals("com.pririlia.alturadelriousa.INTENT_PORT_NOTIFICAITON_SETTINGS_OK")){
                    // As in the topics branch, a missing code extra defaults to 0 and is treated
                    // as success.
                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");
                    String data = intent.getStringExtra("data");

                    if(code == 0){
                        processPortNotificationSettingsServerData(data);
                    }else{
                        DialogHelper.showDialog(NotificationSettingsActivity.this,
                                "Error",
                                "Razón: " + message,
                                false);
                    }

                    // The controls are re-enabled whether or not the reply parsed, so an error
                    // does not leave the screen locked.
                    updateControlsStatus(true);
                }else if(intent.getAction().equals("com.pririlia.alturadelriousa.INTENT_PORT_NOTIFICAITON_SETTINGS_ERROR")){
                    String message = intent.getStringExtra("message");

                    DialogHelper.showDialog(NotificationSettingsActivity.this,
                            "Error",
                            "Razón: " + message,
                            false);

                    updateControlsStatus(true);
                }else if(intent.getAction().equals("com.pririlia.alturadelriousa.INTENT_UPDATE_PORT_NOTIFICAITON_SETTINGS_OK")){
                    // A successful update only unlocks the controls; the values already shown are
                    // the ones that were sent.
                    updateControlsStatus(true);
                }else if(intent.getAction().equals("com.pririlia.alturadelriousa.INTENT_UPDATE_PORT_NOTIFICAITON_SETTINGS_ERROR")){
                    String message = intent.getStringExtra("message");

                    DialogHelper.showDialog(NotificationSettingsActivity.this,
                            "Error",
                            "Razón: " + message,
                            false);

                    updateControlsStatus(true);
                }

            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pririlia.alturadelriousa.INTENT_NOTIFICATION_TOPICS_OK");
        filter.addAction("com.pririlia.alturadelriousa.INTENT_NOTIFICATION_TOPICS_ERROR");
        filter.addAction("com.pririlia.alturadelriousa.INTENT_PORT_NOTIFICAITON_SETTINGS_OK");
        filter.addAction("com.pririlia.alturadelriousa.INTENT_PORT_NOTIFICAITON_SETTINGS_ERROR");
        filter.addAction("com.pririlia.alturadelriousa.INTENT_UPDATE_PORT_NOTIFICAITON_SETTINGS_OK");
        filter.addAction("com.pririlia.alturadelriousa.INTENT_UPDATE_PORT_NOTIFICAITON_SETTINGS_ERROR");

        // On Android 13 and later the receiver is flagged as not exported; on older versions only
        // senders holding PublicValues.OWN_BROADCAST_PERMISSION can deliver to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(awaitingForRequest, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(awaitingForRequest, filter, PublicValues.OWN_BROADCAST_PERMISSION, null);
        }
    }


    private void notificationTopicsRequest(){
        RestClientUsage restApp = new RestClientUsage(getApplicationContext());
        restApp.getNotificationTopics();
    }

    private void notificationSettingsGetRequest(){
        RestClientUsage restApp = new RestClientUsage(getApplicationContext());
        restApp.getPortNotificationSettings();
    }

    private void processServerData(String data){

        // Clearing first means a reply replaces the previous topics instead of appending to them.
        aTopics.clear();
        try{

            // The reply is expected to be a JSON array of topic objects; each must have all four
            // string fields or a JSONException is thrown.
            JSONArray jsonTopics = (JSONArray) RestClient.stringDataToObject(data);
            for (int i = 0; i < jsonTopics.length(); i++) {

                JSONObject jsonTopic = jsonTopics.getJSONObject(i);

                HashMap<String, String> map = new HashMap<String, String>();

                map.put("name", jsonTopic.getString("name"));
                map.put("key", jsonTopic.getString("key"));
                map.put("subscribed", jsonTopic.getString("subscribed"));
                map.put("description", jsonTopic.getString("description"));

                aTopics.add(map);
            }
        }catch (JSONException e){
            e.printStackTrace();
            // On a parse error the method returns before attaching an adapter, so the list view is
            // not updated.
            return;
        }

        // A new adapter is built on every successful reply and bound to the list view.
        list = (ListView) findViewById(R.id.lvNotificationTopics);
        adapter = new NotificationTopicsAdapter(NotificationSettingsActivity.this, aTopics);
        list.setAdapter(adapter);
    }

    private void processPortNotificationSettingsServerData(String data){

        JSONObject jsonObj = (JSONObject) RestClient.stringDataToObject(data);

        // Neither setProgress nor setChecked triggers the listeners that send an update:
        // setProgress fires only onProgressChanged, which refreshes the label, and setChecked does
        // not call the click listener.
        SeekBar sbNotificationMeasure = (SeekBar) findViewById(R.id.sbNotificationMeasure);
        CheckBox cbNotificationAllowed = (CheckBox) findViewById(R.id.cbNotificationAllowed);

        try {
            // The seek bar works in tenths of a meter: progress 25 is shown and saved as 2.5 m, and
            // a saved 2.5 m is read back as progress 25.
            sbNotificationMeasure.setProgress((int) Math.round(jsonObj.getDouble("notification_measure") * 10));
            cbNotificationAllowed.setChecked(jsonObj.getBoolean("notification_allowed"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void initializeControls(){

        SeekBar sbNotificationMeasure = (SeekBar)findViewById(R.id.sbNotificationMeasure);
        CheckBox cbNotificationAllowed = (CheckBox) findViewById(R.id.cbNotificationAllowed);

        sbNotificationMeasure.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                notificationSettingsPutRequest();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                TextView tvNotificationMeasure = (TextView) findViewById(R.id.tvNotificationMeasure);
                // Shows the progress in meters with one decimal place, for example progress 7
                // shows "0.7 m".
                tvNotificationMeasure.setText(String.valueOf(progress / 10.0f) + " m");
            }
        });

        // A click listener is used rather than a checked-change listener, so only a user tap sends
        // an update.
        cbNotificationAllowed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationSettingsPutRequest();
            }
        });

        // Both controls start disabled; the settings reply handler enables them.
        sbNotificationMeasure.setEnabled(false);
        cbNotificationAllowed.setEnabled(false);
    }

    /**
     * Update notification measure value
     */
    private void notificationSettingsPutRequest(){
        SeekBar sbNotificationMeasure = (SeekBar)findViewById(R.id.sbNotificationMeasure);
        CheckBox cbNotificationAllowed = (CheckBox) findViewById(R.id.cbNotificationAllowed);

        RestClientUsage restApp = new RestClientUsage(getApplicationContext());
        // Converts the progress back to meters, for example progress 25 is sent as 2.5 together
        // with the check box state.
        restApp.putPortNotificationSettings((float)sbNotificationMeasure.getProgress()/10, cbNotificationAllowed.isChecked());

        // Disabled until the update reply arrives, which prevents a second change while the first
        // is still pending.
        updateControlsStatus(false);
    }

    /**
     * Enable or disable the settings controls
     */
    private void updateControlsStatus(boolean status){
        SeekBar sbNotificationMeasure = (SeekBar) findViewById(R.id.sbNotificationMeasure);
        CheckBox cbNotificationAllowed = (CheckBox) findViewById(R.id.cbNotificationAllowed);

        sbNotificationMeasure.setEnabled(status);
        cbNotificationAllowed.setEnabled(status);
    }
}
