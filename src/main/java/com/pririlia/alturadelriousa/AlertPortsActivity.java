/*
 * Shows the ports that currently have an alert and lets the user pick one. onCreate registers a
 * broadcast receiver, prepares the pull-to-refresh layout and starts a request through
 * RestClientUsage. The receiver then handles the list, error and session-expired actions; on
 * success it parses the data into one string map per port and binds the maps to an
 * AlertPortsAdapter. Tapping a row stores the port code in Preferences, broadcasts a port refresh
 * and closes the screen. Each request turns the refresh spinner on, and each handled broadcast
 * turns it off.
 */
package com.pririlia.alturadelriousa;

import adapters.AlertPortsAdapter;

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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import api.RestClient;
import api.RestClientUsage;

import helpers.DialogHelper;
import helpers.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import preferences.Preferences;

public class AlertPortsActivity extends AppCompatActivity {

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregisterReceiver throws for a receiver that is not registered.
     */
    BroadcastReceiver awaitingForRequest;
    /**
     * Backing list shared with the adapter; it is cleared and refilled on every successful
     * response.
     */
    ArrayList<HashMap<String, String>> aPorts = new ArrayList<HashMap<String, String>>();
    ListView list;
    AlertPortsAdapter adapter;

    private SwipeRefreshLayout swipeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alert_ports);

        getSupportActionBar().setTitle(R.string.title_activity_alert_ports);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Order matters: the receiver is registered before the request so an early reply is
        // caught. The swipe layout is also looked up before alertPortsRequest calls setRefreshing
        // on it.
        createOwnBroadcastReceiver();
        initializeSwipe();
        alertPortsRequest();

        PublicValues globalVariables = (PublicValues) getApplicationContext();
        globalVariables.createAnalyticsEvent( "alert_ports_activity", null );
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        unregisterReceiver(awaitingForRequest);
    }


    private void createOwnBroadcastReceiver(){

        awaitingForRequest = new BroadcastReceiver () {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A missing "code" extra defaults to 0 and is treated as success, so the data is
                // parsed.
                if( intent.getAction().equals("com.pririlia.alturadelriousa.INTENT_ALERT_PORTS_LIST_OK") ){

                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");
                    String data = intent.getStringExtra("data");

                    if( code==0){
                        processServerData(data);
                    }else{
                        DialogHelper.showDialog(AlertPortsActivity.this, "Error", "Razón: "+message, false);
                    }
                }
                else if( intent.getAction().equals("com.pririlia.alturadelriousa.INTENT_ALERT_PORTS_LIST_ERROR") ){

                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");

                    DialogHelper.showDialog(AlertPortsActivity.this, "Error", "Razón: "+message, false);
                }
                else if( intent.getAction().equals("com.pririlia.alturadelriousa.SESSION_EXPIRED") ){
                    // The session-expired action does not retry the request; it shows the toast
                    // and closes this screen.
                    ToastHelper.showToast( getApplicationContext(), "Hemos sincronizado su aplicación, por favor reintente la acción.", ToastHelper.ICON_OK );
                    AlertPortsActivity.this.finish();
                }

                // Runs after any of the three actions, so the spinner stops whether the load
                // succeeded, failed or the session expired.
                swipeContainer.setRefreshing(false);

            }
        };

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.pririlia.alturadelriousa.INTENT_ALERT_PORTS_LIST_OK");
        intentFilter.addAction("com.pririlia.alturadelriousa.INTENT_ALERT_PORTS_LIST_ERROR");
        intentFilter.addAction("com.pririlia.alturadelriousa.SESSION_EXPIRED");

        // From Android 13 the receiver is marked not exported and so takes no broadcasts from
        // other apps; earlier versions instead require senders to hold the app's own broadcast
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(awaitingForRequest, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(awaitingForRequest, intentFilter, PublicValues.OWN_BROADCAST_PERMISSION, null);
        }

    }

    private void initializeSwipe(){

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.data_swipe_refresh_layout);

        // A pull gesture sends the same request as the first load.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                alertPortsRequest();
            }
        });

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    private void alertPortsRequest(){
        // Only the receiver turns the spinner off, so it keeps spinning until one of the handled
        // actions arrives.
        swipeContainer.setRefreshing(true);
        RestClientUsage client = new RestClientUsage( getApplicationContext() );
        client.getPortsWithAlert();
    }

    /**
     * Rebuilds the whole list from the response text. An array of two port objects gives two maps
     * and shows the list, while "[]" shows the no-data layout and binds an empty adapter. If any
     * element lacks one of the seven keys, getString throws, the no-data layout is shown and the
     * adapter is not rebound.
     */
    private void processServerData( String data ){

        JSONArray arrayData;

        // Cleared first, so a refresh replaces the rows instead of appending to them.
        aPorts.clear();

        try {

            arrayData = (JSONArray) RestClient.stringDataToObject(data);

            if(arrayData.length() > 0 ){
                haveData(true);
            }else{
                haveData(false);
            }

            for(int i=0; i<arrayData.length(); i++){

                JSONObject jsonObject = arrayData.getJSONObject(i);

                HashMap<String, String> current = new HashMap<String, String>();

                current.put("code", jsonObject.getString("code"));
                current.put("port_name", jsonObject.getString("port_name"));
                current.put("river_name", jsonObject.getString("river_name"));
                current.put("last_measure", jsonObject.getString("last_measure"));
                current.put("measured_at", jsonObject.getString("measured_at"));
                current.put("variation", jsonObject.getString("variation"));
                current.put("status", jsonObject.getString("status"));

                aPorts.add(current);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            haveData(false);
            return;
        }


        // A new adapter and click listener are attached on each successful load, replacing the
        // previous ones.
        list = (ListView) findViewById(R.id.lvPorts);
        adapter = new AlertPortsAdapter(this, aPorts);
        list.setAdapter(adapter);
        list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Looks up the clicked row's map through the adapter by position to get its port
                // code.
                HashMap<String, String> anItemData = adapter.getItemData(position);
                String anItemCode = anItemData.get("code");
                setPortAndRequestItsInformation(anItemCode);

            }
        } );
    }

    /**
     * Saves the chosen code before broadcasting it, so the stored preference and the "port_code"
     * extra hold the same value; then this screen finishes.
     */
    private void setPortAndRequestItsInformation( String portCode ){

        Preferences preferences = new Preferences( getApplicationContext() );
        preferences.setPortCode( portCode );
        Intent intent=new Intent("com.pririlia.alturadelriousa.REFRESH_PORT");
        intent.putExtra("port_code", portCode );
        sendBroadcast(intent);

        this.finish();
    }

    /**
     * Shows the empty-state layout and the swipe layout one at a time: true shows only the list
     * container, false only the no-data layout.
     */
    private void haveData(boolean haveData){

        LinearLayout nodata = (LinearLayout) findViewById(R.id.layoutNoData);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) findViewById(R.id.data_swipe_refresh_layout);

        if(haveData){
            nodata.setVisibility(View.GONE);
            swipe.setVisibility(View.VISIBLE);
        }
        else{
            nodata.setVisibility(View.VISIBLE);
            swipe.setVisibility(View.GONE);
        }
    }

}
