/*
 * Shows the weather for the port code stored in preferences. onCreateView inflates the layout,
 * reads the code, registers a broadcast receiver, switches between the port-selection and
 * port-information panels, and asks RestClientUsage for that port's weather. Replies and refresh
 * requests then arrive as broadcasts, and processServerData turns a successful reply's JSON into
 * the header, astronomy, atmosphere and wind views and the forecast list. The inflated view and
 * the portCode field are shared by every step, so the helpers need onCreateView to have run first.
 * The receiver registered there is removed in onDestroyView.
 */
package fragments;

import adapters.ForecastsAdapter;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import api.RestClient;
import api.RestClientUsage;

import com.pririlia.alturadelriousa.PublicValues;
import com.pririlia.alturadelriousa.R;

import helpers.DialogHelper;
import helpers.UtilsHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import preferences.Preferences;

public class WeatherInformationFragment extends Fragment
{
    /**
     * Root view inflated in onCreateView; every findViewById in the helper methods goes through
     * it, so none of them may run before it is set.
     */
    View view;
    /**
     * Created and registered in createOwnBroadcastReceiver on each onCreateView and unregistered
     * in onDestroyView, so each registration has a matching removal.
     */
    BroadcastReceiver awaitingForRequest;
    ForecastsAdapter adapter;
    ListView list;
    Preferences preferences;

    /**
     * Port whose weather is shown; loaded from preferences and replaced by REFRESH_PORT
     * broadcasts. Both the empty string and the literal text "null" mean that no port is selected.
     */
    String portCode = null;

    /**
     * Rows for the forecast list, one map per day. It is cleared and refilled on each successful
     * reply and handed to a new ForecastsAdapter each time.
     */
    ArrayList<HashMap<String, String>> aForecasts = new ArrayList<>();

    public static WeatherInformationFragment newInstance(String param1)
    {
        return new WeatherInformationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_weather_information, container, false);

        // Order matters here. portCode must be loaded before showCorrectLayout and
        // portWeatherRequest read it, and the receiver is registered before the request goes out
        // so the reply broadcast can reach it.
        initializePreferences();
        createOwnBroadcastReceiver();
        showCorrectLayout();
        portWeatherRequest();

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Pairs with the registration in createOwnBroadcastReceiver; without it, broadcasts would
        // keep reaching a receiver whose views are gone.
        getActivity().unregisterReceiver(awaitingForRequest);
    }

    private void initializePreferences()
    {
        preferences = new Preferences(getActivity().getApplicationContext());
        portCode = preferences.getPortCode();
    }

    private void createOwnBroadcastReceiver()
    {
        awaitingForRequest = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Dispatches on the action. OK and ERROR carry the result of a weather request,
                // REFRESH_MAIN repeats the request for the current port, and REFRESH_PORT switches
                // to a new port first.
                if(intent.getAction().equals("com.pririlia.alturadelriousa.INTENT_PORT_WEATHER_OK"))
                {
                    // A missing "code" extra defaults to 0 and is therefore treated as success.
                    // Any non-zero code shows the server message in a dialog and leaves the views
                    // unchanged.
                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");
                    String data = intent.getStringExtra("data");

                    if (code == 0)
                    {
                        // The layout is checked again after parsing, so the information panel
                        // becomes visible once data for a selected port has been shown.
                        processServerData(data);
                        showCorrectLayout();
                    }
                    else
                    {
                        DialogHelper.showDialog(getActivity(), "Error", "Razón: " + message, false);
                    }
                }
                else if(intent.getAction().equals("com.pririlia.alturadelriousa.INTENT_PORT_WEATHER_ERROR"))
                {
                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");

                    DialogHelper.showDialog(getActivity(), "Error", "Razón: " + message, false);
                }
                else if(intent.getAction().equals("com.pririlia.alturadelriousa.REFRESH_MAIN"))
                {
                    // Re-requests the current port; the views change only when the OK broadcast
                    // arrives.
                    portWeatherRequest(portCode);
                }
                else if(intent.getAction().equals("com.pririlia.alturadelriousa.REFRESH_PORT"))
                {
                    // The new port is stored in the field so later REFRESH_MAIN broadcasts and
                    // layout checks use it. The panel switch waits for the OK reply.
                    portCode = intent.getStringExtra("port_code");
                    portWeatherRequest(portCode);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pririlia.alturadelriousa.INTENT_PORT_WEATHER_OK");
        intentFilter.addAction("com.pririlia.alturadelriousa.INTENT_PORT_WEATHER_ERROR");
        intentFilter.addAction("com.pririlia.alturadelriousa.REFRESH_MAIN");
        intentFilter.addAction("com.pririlia.alturadelriousa.REFRESH_PORT");
        // On API 33 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. On
        // older versions the receiver only gets broadcasts from senders holding
        // PublicValues.OWN_BROADCAST_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            getActivity().registerReceiver(awaitingForRequest, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            getActivity().registerReceiver(awaitingForRequest, intentFilter, PublicValues.OWN_BROADCAST_PERMISSION, null);
        }
    }

    private void showCorrectLayout()
    {
        LinearLayout layoutPortSelect = (LinearLayout) view.findViewById(R.id.layoutPortSelect);
        LinearLayout layoutPortInfo = (LinearLayout) view.findViewById(R.id.layoutPortInfo2);

        // A selected port shows the information panel; portCode "" or "null" shows the selection
        // panel instead and hides the information panel.
        if(!portCode.equals("") && !portCode.equals("null"))
        {
            layoutPortSelect.setVisibility(View.GONE);
            layoutPortInfo.setVisibility(View.VISIBLE);
        }
        else
        {
            layoutPortSelect.setVisibility(View.VISIBLE);
            layoutPortInfo.setVisibility(View.GONE);
        }
    }

    private void portWeatherRequest()
    {
        portWeatherRequest(portCode);
    }

    private void portWeatherRequest(String portCode)
    {
        // Nothing is sent when no port is selected, so the views keep whatever they last showed.
        if(!portCode.equals("") && !portCode.equals("null"))
        {
            RestClientUsage restClientUsage = new RestClientUsage(getActivity().getApplicationContext());
            restClientUsage.getPortWeatherInformation(portCode);
        }
    }

    /**
     * Fills every weather view from the reply JSON and writes "--" wherever a section is absent.
     * It then rebuilds the forecast list, scrolls to the top and logs an analytics event with the
     * location text.
     */
    private void processServerData(String data)
    {
        String location;
        aForecasts.clear();

        try
        {
            JSONObject jsonObject = (JSONObject) RestClient.stringDataToObject(data);
            // Fallback units used when the reply has no "units" object, so every suffix reads
            // "--". For example, a temp of "21" then shows as "21 °--" rather than "21 °C".
            JSONObject jsonObjectUnits = new JSONObject("{temperature: '--', distance: '--', pressure: '--', speed: '--'}");

            if(jsonObject.has("units"))
            {
                jsonObjectUnits = jsonObject.getJSONObject("units");
            }

            ImageView ivWeatherCode = (ImageView) view.findViewById(R.id.ivWeatherCode);
            TextView tvTemperature = (TextView) view.findViewById(R.id.tvTemperature);
            TextView tvDescription = (TextView) view.findViewById(R.id.tvDescription);
            TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
            TextView tvLocation = (TextView) view.findViewById(R.id.tvLocation);

            // Without "condition", every header field and the location become "--", even if a
            // "location" object is present, and the icon comes from code "3200".
            if(jsonObject.has("condition"))
            {
                JSONObject jsonObjectCondition = jsonObject.getJSONObject("condition");

                ivWeatherCode.setImageResource(UtilsHelper.getWeatherStatusImageFromCode(jsonObjectCondition.getString("code"), getActivity().getApplicationContext()));
                tvTemperature.setText(jsonObjectCondition.getString("temp") + " °" + jsonObjectUnits.getString("temperature"));
                tvDescription.setText(jsonObjectCondition.getString("text"));
                tvDate.setText(UtilsHelper.customFormatDate(jsonObjectCondition.getString("date")) + " hs");

                //Location information
                if(jsonObject.has("location"))
                {
                    JSONObject jsonObjectLocation = jsonObject.getJSONObject("location");

                    tvLocation.setText(jsonObjectLocation.getString("city") + ", " + jsonObjectLocation.getString("region") + ", " + jsonObjectLocation.getString("country"));
                }
                else
                {
                    tvLocation.setText("--");
                }
            }
            else
            {
                ivWeatherCode.setImageResource(UtilsHelper.getWeatherStatusImageFromCode("3200", getActivity().getApplicationContext()));
                tvTemperature.setText("--");
                tvDescription.setText("--");
                tvDate.setText("--");
                tvLocation.setText("--");
            }

            // The location sent to analytics is read back from the view, so it is "--" whenever
            // the reply lacks condition or location.
            location = tvLocation.getText().toString();

            //Astronomy information
            TextView tvSunrise = (TextView) view.findViewById(R.id.tvSunrise);
            TextView tvSunset = (TextView) view.findViewById(R.id.tvSunset);

            if(jsonObject.has("astronomy"))
            {
                JSONObject jsonObjectAstronomy = jsonObject.getJSONObject("astronomy");

                tvSunrise.setText(UtilsHelper.customFormatTime(jsonObjectAstronomy.getString("sunrise")) + "hs");
                tvSunset.setText(UtilsHelper.customFormatTime(jsonObjectAstronomy.getString("sunset")) + " hs");
            }
            else
            {
                tvSunrise.setText("--");
                tvSunset.setText("--");
            }

            //Atmosphere information
            TextView tvHumidity = (TextView) view.findViewById(R.id.tvHumidity);
            TextView tvVisibility = (TextView) view.findViewById(R.id.tvVisibility);
            TextView tvPressure = (TextView) view.findViewById(R.id.tvPressure);
            TextView tvBarometer = (TextView) view.findViewById(R.id.tvBarometer);

            if(jsonObject.has("atmosphere"))
            {
                JSONObject jsonObjectAtmosphere = jsonObject.getJSONObject("atmosphere");

                // Humidity gets "%", visibility and pressure get their unit names, and the
                // barometer value is shown as received.
                tvHumidity.setText(jsonObjectAtmosphere.getString("humidity") + "%");
                tvVisibility.setText(jsonObjectAtmosphere.getString("visibility") + " " + jsonObjectUnits.getString("distance"));
                tvPressure.setText(jsonObjectAtmosphere.getString("pressure") + " " + jsonObjectUnits.getString("pressure"));
                tvBarometer.setText(jsonObjectAtmosphere.getString("barometer"));
            }
            else
            {
                tvHumidity.setText("--");
                tvVisibility.setText("--");
                tvPressure.setText("--");
                tvBarometer.setText("--");
            }

            //Wind information
            TextView tvChill = (TextView) view.findViewById(R.id.tvChill);
            TextView tvDirection = (TextView) view.findViewById(R.id.tvDirection);
            TextView tvSpeed = (TextView) view.findViewById(R.id.tvSpeed);

            if(jsonObject.has("wind"))
            {
                JSONObject jsonObjectWind = jsonObject.getJSONObject("wind");

                // Chill uses the temperature unit and direction is shown in degrees. A wind object
                // missing any of the three keys throws and ends the whole parse.
                tvChill.setText(jsonObjectWind.getString("chill") + " °" + jsonObjectUnits.getString("temperature"));
                tvDirection.setText(jsonObjectWind.getString("direction") + " °");
                tvSpeed.setText(jsonObjectWind.getString("speed") + " " + jsonObjectUnits.getString("speed"));
            }
            else
            {
                tvChill.setText("--");
                tvDirection.setText("--");
                tvSpeed.setText("--");
            }

            //Forecast information
            if(jsonObject.has("forecasts"))
            {
                JSONArray jsonArrayForecasts = jsonObject.getJSONArray("forecasts");

                // Each forecast becomes a map with the keys day, date, low, high, text and code.
                // Low and high carry the temperature unit, so a low of "12" with unit "C" is
                // stored as "12 °C".
                for(int i = 0; i < jsonArrayForecasts.length(); i++)
                {
                    JSONObject jsonObjectForecast = jsonArrayForecasts.getJSONObject(i);

                    HashMap<String, String> map = new HashMap<>();
                    map.put("day", jsonObjectForecast.getString("day"));
                    map.put("date", jsonObjectForecast.getString("date"));
                    map.put("low", jsonObjectForecast.getString("low") + " °" + jsonObjectUnits.getString("temperature"));
                    map.put("high", jsonObjectForecast.getString("high") + " °" + jsonObjectUnits.getString("temperature"));
                    map.put("text", jsonObjectForecast.getString("text"));
                    map.put("code", jsonObjectForecast.getString("code"));
                    aForecasts.add(map);
                }
            }
            else
            {
                aForecasts.clear();
            }
        }
        catch (JSONException e)
        {
            // On a missing key or wrong type the method stops here. Views already set keep their
            // new text, while the list is not rebuilt and no analytics event is sent.
            e.printStackTrace();
            return;
        }

        list = (ListView) view.findViewById(R.id.lvForecasts);
        // A new adapter is built on every successful reply, over the same aForecasts list.
        adapter = new ForecastsAdapter(getActivity(), aForecasts);
        list.setAdapter(adapter);
        // Gives the ListView the full height of its rows, so the surrounding NestedScrollView
        // scrolls the whole page, list included.
        setListViewHeightBasedOnChildren(list);

        final NestedScrollView scrollview = (NestedScrollView) view.findViewById(R.id.scrollview);
        // Posted to the view's queue, so the scroll runs after the layout requested by the height
        // change above.
        scrollview.post(new Runnable() {
            public void run()
            {
                scrollview.fullScroll(NestedScrollView.FOCUS_UP); // Scroll to top
            }
        });

        // Create an analytics event
        PublicValues publicValues = (PublicValues) getActivity().getApplicationContext();
        publicValues.createAnalyticsEvent("port_weather", location);
    }

    /**
     * Sets the list height to the sum of each row's measured height plus the dividers between
     * rows. For example, three rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
     */
    private void setListViewHeightBasedOnChildren(ListView listView)
    {
        if (adapter == null)
        {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++)
        {
            View listItem = adapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
            // natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
