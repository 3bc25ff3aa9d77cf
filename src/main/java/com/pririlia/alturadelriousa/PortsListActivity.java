/*
 * Shows a paged, searchable list of ports; tapping one saves its code as the current port and
 * closes the screen. Page requests go out through RestClientUsage.getPorts. The rows come back as
 * a RIVER_LIST_OK broadcast to the receiver built in createOwnBroadcastReceiver, which appends
 * them to aPorts, the list PortsAdapter draws. pageNumber, flagLoading and endOfListReached are
 * shared by the scroll listener, portsListRequest and processServerData, so only one page is
 * fetched at a time and paging stops after a short page. Swipe-to-refresh and search both clear
 * the list and reload from page 0 with the current searchText. The same receiver also updates
 * favourite stars and closes the screen when the session has expired.
 */
package com.pririlia.alturadelriousa;

import adapters.PortsAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import api.RestClient;
import api.RestClientUsage;

import helpers.DialogHelper;
import helpers.ToastHelper;
import helpers.UtilsHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import preferences.Preferences;

public class PortsListActivity extends AppCompatActivity {

    /**
     * Expected page size: a reply with fewer rows than this is taken as the last page.
     */
    private static int ROWS_PER_PAGE = 30;
    private PortsAdapter adapter;
    private ListView list;
    /**
     * One map per port, with the keys code, port_name, river_name, favorite, is_new and quality;
     * each change is followed by notifyDataSetChanged so the list redraws.
     */
    private ArrayList<HashMap<String, String>> aPorts = new ArrayList<HashMap<String, String>>();
    /**
     * True while a page request is outstanding; the scroll listener checks it so repeated
     * bottom-of-list scroll events don't start overlapping requests.
     */
    private boolean flagLoading = false;
    /**
     * Set when a page comes back shorter than ROWS_PER_PAGE; portsListRequest resets it to false
     * on every new request.
     */
    private boolean endOfListReached = false;
    /**
     * Zero-based index of the last page requested; the scroll listener increments it and
     * restartList puts it back to 0.
     */
    private int pageNumber = 0;
    /**
     * Registered in onCreate through createOwnBroadcastReceiver and unregistered in onDestroy, so
     * it lives as long as the activity.
     */
    private BroadcastReceiver awaitingForRequest;
    private SwipeRefreshLayout swipeContainer;
    private Preferences preferences;
    private EditText edSearch;
    private ImageView ivSearch;
    /**
     * Follows the search box on every keystroke, but it is only sent when a search, swipe refresh
     * or next-page request is made.
     */
    private String searchText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ports_list);
        getSupportActionBar().setTitle(R.string.title_activity_ports_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        preferences = new Preferences(getApplicationContext());
        // The receiver is registered before the first request is sent, so the reply broadcast
        // finds a listener.
        createOwnBroadcastReceiver();
        // initializeSwipe and initializeList must run before portsListRequest, which calls
        // swipeContainer.setRefreshing, and before any reply arrives, because the receiver uses
        // both swipeContainer and adapter.
        initializeSwipe();
        initializeList();
        // First page: pageNumber is still 0 and searchText is still empty at this point.
        portsListRequest(pageNumber, searchText);
        initializeSearchBox();
        ((PublicValues)this.getApplicationContext()).createAnalyticsEvent("ports_list_activity",null); //GOOGLE ANALYTICS
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { //back button
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in createOwnBroadcastReceiver; replies that arrive after
        // this no longer reach the screen.
        unregisterReceiver(awaitingForRequest);
    }

    private void createOwnBroadcastReceiver() {
        // One receiver handles every action this screen listens for, branching on the action
        // string. Error actions, and OK actions carrying a nonzero code, show the server message
        // in a dialog.
        this.awaitingForRequest = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("com.pririlia.alturadelriousa.RIVER_LIST_OK")) {
                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");
                    String data = intent.getStringExtra("data");
                    // Code 0 means success; any other value is treated as a failure and only its
                    // message is shown.
                    if(code==0){
                        processServerData(data);
                    }else{
                        DialogHelper.showDialog(PortsListActivity.this, "Error", "Razón: " + message, false);
                    }
                }
                else if(intent.getAction().equals("com.pririlia.alturadelriousa.RIVER_LIST_ERROR")) {
                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");
                    DialogHelper.showDialog(PortsListActivity.this, "Error", "Razón: " + message, false);
                } else if(intent.getAction().equals("com.pririlia.alturadelriousa.INTENT_FAVORITE_PORT_ADD_OK")) {
                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");
                    String data = intent.getStringExtra("data");
                    // Index of the tapped row in aPorts, sent back with the reply so the right map
                    // can be updated.
                    int listPosition = intent.getIntExtra("list_position",-1);
                    if(code==0){
                        // Changing the map keeps the star correct when rows are redrawn; the
                        // direct edit of the view below makes the change appear at once.
                        aPorts.get(listPosition).put("favorite","1");
                        adapter.notifyDataSetChanged();

                        // getChildAt counts from the first visible row, not from the top of the
                        // data. For example, row 25 with row 20 at the top of the screen is child
                        // 5.
                        View v = list.getChildAt((listPosition - list.getFirstVisiblePosition()));
                        // the row may have scrolled out of view while the request was running
                        if (v != null) {
                            ImageView ivFavorite = (ImageView) v.findViewById(R.id.ivFavorite);
                            TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);

                            // The tag records the star's state on the view: yes here, no in the
                            // remove branch.
                            ivFavorite.setTag("yes");
                            ivFavorite.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_on));
                        }

                    }else{
                        DialogHelper.showDialog(PortsListActivity.this, "Error", "Razón: " + message, false);
                    }
                }else if(intent.getAction().equals("com.pririlia.alturadelriousa.INTENT_FAVORITE_PORT_ADD_ERROR")) {
                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");
                    DialogHelper.showDialog(PortsListActivity.this, "Error", "Razón: " + message, false);
                }else if(intent.getAction().equals("com.pririlia.alturadelriousa.INTENT_FAVORITE_PORT_REMOVE_OK")) {
                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");
                    String data = intent.getStringExtra("data");
                    int listPosition = intent.getIntExtra("list_position",-1);
                    if(code==0){
                        // Mirror of the add branch, with favorite set to 0 and the empty star.
                        aPorts.get(listPosition).put("favorite","0");
                        adapter.notifyDataSetChanged();

                        View v = list.getChildAt((listPosition - list.getFirstVisiblePosition()));
                        // the row may have scrolled out of view while the request was running
                        if (v != null) {
                            ImageView ivFavorite = (ImageView) v.findViewById(R.id.ivFavorite);
                            TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);

                            ivFavorite.setTag("no");
                            ivFavorite.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_off));
                        }

                    }else{
                        DialogHelper.showDialog(PortsListActivity.this, "Error", "Razón: " + message, false);
                    }
                }else if(intent.getAction().equals("com.pririlia.alturadelriousa.INTENT_FAVORITE_PORT_REMOVE_ERROR")) {
                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");
                    DialogHelper.showDialog(PortsListActivity.this, "Error", "Razón: " + message, false);
                }
                else if(intent.getAction().equals("com.pririlia.alturadelriousa.SESSION_EXPIRED")) {
                    // The screen closes after the toast, so the user has to repeat the action.
                    ToastHelper.showToast(getApplicationContext(),"Hemos sincronizado su aplicación, por favor reintente la acción.", ToastHelper.ICON_OK);
                    finish();
                }
                // Runs after any of the listened-for broadcasts, including the favourite replies,
                // so the spinner started by portsListRequest stops once a reply arrives.
                swipeContainer.setRefreshing(false);
            }
        };
        IntentFilter awaitingForRequestFilter = new IntentFilter();
        awaitingForRequestFilter.addAction("com.pririlia.alturadelriousa.RIVER_LIST_OK");
        awaitingForRequestFilter.addAction("com.pririlia.alturadelriousa.RIVER_LIST_ERROR");
        awaitingForRequestFilter.addAction("com.pririlia.alturadelriousa.INTENT_FAVORITE_PORT_ADD_OK");
        awaitingForRequestFilter.addAction("com.pririlia.alturadelriousa.INTENT_FAVORITE_PORT_ADD_ERROR");
        awaitingForRequestFilter.addAction("com.pririlia.alturadelriousa.INTENT_FAVORITE_PORT_REMOVE_OK");
        awaitingForRequestFilter.addAction("com.pririlia.alturadelriousa.INTENT_FAVORITE_PORT_REMOVE_ERROR");
        awaitingForRequestFilter.addAction("com.pririlia.alturadelriousa.SESSION_EXPIRED");
        // From Android 13 the receiver is registered as not exported; on older versions, senders
        // must instead hold the app's own broadcast permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(awaitingForRequest, awaitingForRequestFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(awaitingForRequest, awaitingForRequestFilter, PublicValues.OWN_BROADCAST_PERMISSION, null);
        }
    }

    private void initializeSwipe() {
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.news_swipe_refresh_layout);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads from page 0 and keeps the current search text.
                restartList();
                portsListRequest(pageNumber, searchText);
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Marks a load in progress and turns paging back on, then sends the request. Nothing is
     * returned here; the rows are handled when a RIVER_LIST_OK broadcast reaches the receiver.
     */
    private void portsListRequest(int pageNumberRequested, String searchText){
        this.swipeContainer.setRefreshing(true);
        this.flagLoading=true;
        // Reset on every request, so a refresh or a new search can page again after an earlier
        // short page.
        this.endOfListReached=false;
        RestClientUsage client = new RestClientUsage(this.getApplicationContext());
        client.getPorts(pageNumberRequested,searchText);
    }

    /**
     * Empties the rows and redraws before a reload, so rows from the new query are not appended to
     * the old ones.
     */
    private void restartList(){
        this.pageNumber = 0;
        this.aPorts.clear();
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Appends the decoded rows to aPorts in the order received, then decides whether more pages
     * remain.
     */
    private void processServerData(String data){
        JSONArray jArray = null;
        try {
            // The payload must decode to a JSON array, and every element needs all six keys, since
            // getString throws JSONException when a key is missing.
            jArray = (JSONArray) RestClient.stringDataToObject(data);
            for(int i=0;i<jArray.length();i++){

                JSONObject actualObject = jArray.getJSONObject(i);

                //START: Put latest record json data on array herein
                HashMap<String,String> map = new HashMap<String, String>();
                map.put("code", actualObject.getString("code"));
                map.put("port_name", actualObject.getString("port_name"));
                map.put("river_name", actualObject.getString("river_name"));
                map.put("favorite", actualObject.getString("favorite"));
                map.put("is_new", actualObject.getString("is_new"));
                map.put("quality", actualObject.getString("quality"));

                // Rows build up across pages; only restartList clears them.
                this.aPorts.add(map);
                //END: Put latest record json data on array herein

                this.adapter.notifyDataSetChanged();
                this.flagLoading=false;
            }

            //In the case we didn't received ROWS_PER_PAGE it means
            //we reach the end of list
            if(jArray.length()<ROWS_PER_PAGE)
                this.endOfListReached=true;

        } catch (JSONException e) {
            // On a parse failure, rows added before the bad element stay in the list,
            // endOfListReached keeps its reset value, and loading is cleared so scrolling can ask
            // for a page again.
            this.flagLoading=false;
            e.printStackTrace();
            return;
        }
        this.flagLoading=false;
    }

    /**
     * Binds aPorts to the ListView through PortsAdapter, then installs the row-tap listener and
     * the load-more-on-scroll listener.
     */
    private void initializeList() {
        list = (ListView) findViewById(R.id.lvPorts);
        this.adapter = new PortsAdapter(this, aPorts);
        list.setAdapter(this.adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                // Reads the port code from the adapter's row at the tapped position.
                setPortAndRequestItsInformation(adapter.getItemData(position).get("code"));
            }
        });

        /*
         * pagination logic
         */

        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // detect when scrolled to bottom
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    if (flagLoading == false && !endOfListReached) {
                        // Set at once so further onScroll calls in the same pass are ignored until
                        // the reply is processed.
                        flagLoading = true;
                        pageNumber += 1;
                        portsListRequest(pageNumber, searchText);
                    }
                }
            }
        });
    }

    /**
     * Saves the chosen port as the current one, sends a REFRESH_PORT broadcast with port_code, and
     * closes the list.
     */
    private void setPortAndRequestItsInformation(String portCode){
        preferences.setPortCode(portCode);
        Intent intent = new Intent("com.pririlia.alturadelriousa.REFRESH_PORT");
        intent.putExtra("port_code",portCode);
        sendBroadcast(intent);
        finish();
    }


    private void initializeSearchBox(){
        edSearch = (EditText)findViewById(R.id.etSearch);
        ivSearch = (ImageView) findViewById(R.id.ivSearch);

        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Only records the text; no request is sent while typing.
                searchText = s.toString();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) { }
            @Override
            public void afterTextChanged(Editable s){ }
        });

        edSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action runs a search; other actions are logged and
                // return false, so the system's default handling applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    makeSearch();
                    UtilsHelper.hideKeyboard(getApplicationContext(),v);
                    handled = true;
                }else{
                    Log.d("ACTION",String.valueOf(actionId));
                }
                return handled;
            }
        });

        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeSearch();
            }
        });
    }

    /**
     * Starts a fresh search: restartList resets pageNumber and the rows, and page 0 is requested
     * directly.
     */
    private void makeSearch(){
        this.restartList();
        this.portsListRequest(0,searchText);
    }
}
