/*
 * Shows the contact details of one port. onCreate registers a receiver for the two contact-info
 * broadcasts before it asks RestClientUsage for the port named by the "port_code" extra, so no
 * reply is sent before the receiver exists. An OK broadcast with code 0 carries the data as a
 * string, which is parsed into the name, address, phone, email and website views. A non-zero code
 * or the error broadcast shows the message in a dialog. The receiver lives from onCreate to
 * onDestroy.
 */
package com.pririlia.alturadelriousa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import api.RestClient;
import api.RestClientUsage;

import helpers.DialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the contact information of the port given in the "port_code" extra.
 */
public class PortContactInfoActivity extends AppCompatActivity {

    /**
     * Registered in createOwnBroadcastReceiver and unregistered in onDestroy.
     */
    BroadcastReceiver awaitingForRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_port_contact_info);

        getSupportActionBar().setTitle(R.string.title_activity_port_contact_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // This must come before the request below, or the reply could go out with nothing
        // listening.
        createOwnBroadcastReceiver();

        RestClientUsage restClientUsage = new RestClientUsage(getApplicationContext());
        // A missing extra is passed on as null.
        restClientUsage.getPortContactInformation(getIntent().getStringExtra("port_code"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button simply closes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Without it the registered receiver would keep
        // the finished activity alive.
        unregisterReceiver(awaitingForRequest);
    }

    private void createOwnBroadcastReceiver() {
        awaitingForRequest = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions reach this one receiver and are told apart by their action string.
                if (intent.getAction().equals("com.pririlia.alturadelriousa.INTENT_PORT_CONTACT_INFO_OK")) {
                    // A missing code extra reads as 0 and so counts as success.
                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");
                    String data = intent.getStringExtra("data");

                    if (code == 0) {
                        processServerData(data);
                    } else {
                        // A null message shows as "Razón: null".
                        DialogHelper.showDialog(PortContactInfoActivity.this, "Error", "Razón: " + message, false);
                    }
                } else if (intent.getAction().equals("com.pririlia.alturadelriousa.INTENT_PORT_CONTACT_INFO_ERROR")) {
                    String message = intent.getStringExtra("message");

                    DialogHelper.showDialog(PortContactInfoActivity.this, "Error", "Razón: " + message, false);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pririlia.alturadelriousa.INTENT_PORT_CONTACT_INFO_OK");
        filter.addAction("com.pririlia.alturadelriousa.INTENT_PORT_CONTACT_INFO_ERROR");

        // From API 33 on, a receiver for broadcasts sent only within the app is registered with
        // RECEIVER_NOT_EXPORTED. Earlier versions instead limit senders to those holding the app's
        // own broadcast permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(awaitingForRequest, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(awaitingForRequest, filter, PublicValues.OWN_BROADCAST_PERMISSION, null);
        }
    }

    private void processServerData(String data) {
        // This expects the data string to hold a JSON object.
        JSONObject jsonObject = (JSONObject) RestClient.stringDataToObject(data);

        try {
            ((TextView) findViewById(R.id.tvName)).setText(jsonObject.getString("name"));
            ((TextView) findViewById(R.id.tvAddress)).setText(jsonObject.getString("address"));
            ((TextView) findViewById(R.id.tvPhone)).setText(jsonObject.getString("phone"));
            ((TextView) findViewById(R.id.tvEmail)).setText(jsonObject.getString("email"));
            ((TextView) findViewById(R.id.tvWebsite)).setText(jsonObject.getString("website"));
        } catch (JSONException e) {
            // A missing field stops the filling there: views set before it keep their new text,
            // and the rest keep what the layout gave them.
            e.printStackTrace();
        }
    }
}
