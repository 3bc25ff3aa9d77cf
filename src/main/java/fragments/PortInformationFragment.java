/*
 * Shows one river port's water-level readings, alert state and weather, and keeps them current
 * through broadcasts. When the view is created, the port code and the texts shown last time are
 * read from Preferences so something appears at once. A receiver is then registered, the layout is
 * switched between port selection and port info, and fresh data is requested when a port is set. A
 * successful reply is formatted into the views, and the displayed texts are written back to
 * Preferences for the next start. portCode is shared by the receiver, the request path and the
 * contact-info click handler, and the weather and alert-value views are looked up in the
 * activity's layout rather than the fragment's.
 */
package fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.RestClientUsage;

import com.pririlia.alturadelriousa.PortContactInfoActivity;
import com.pririlia.alturadelriousa.PublicValues;
import com.pririlia.alturadelriousa.R;

import helpers.DialogHelper;
import helpers.PortHelper;
import helpers.UtilsHelper;

import preferences.Preferences;

public class PortInformationFragment extends Fragment {
    View view;
    /**
     * Registered in createOwnBroadcastReceiver during onCreateView and unregistered in
     * onDestroyView, so it must be assigned before the view can be destroyed.
     */
    BroadcastReceiver awaitingForRequest;
    /**
     * The port being shown, where an empty string or the literal text "null" means no port has
     * been chosen; a REFRESH_PORT broadcast replaces it without saving it to Preferences.
     */
    String portCode=null;
    Preferences preferences;

    public static PortInformationFragment newInstance(String text) {
        return new PortInformationFragment();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters the receiver that createOwnBroadcastReceiver registered on the activity from
        // onCreateView, so broadcasts stop reaching this fragment once its view is destroyed.
        getActivity().unregisterReceiver(awaitingForRequest);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_port_information, container, false);

        // Must run first because showCorrectLayout and requestPortInformation call portCode.equals
        // and processPreferencesInformation reads the cached texts from this Preferences instance.
        initializePreferences();
        processPreferencesInformation();
        // Registered before initializeServerData sends the request, so that a reply broadcast
        // arriving afterwards has a receiver waiting for it.
        createOwnBroadcastReceiver();

        showCorrectLayout();
        initializeServerData();
        initializeControls();

        return view;
    }


    private void initializePreferences() {
        preferences=new Preferences(getActivity().getApplicationContext());
        portCode=preferences.getPortCode();
    }

    private void processPreferencesInformation(){
        // An empty cached port name means nothing has been saved yet, so the views keep their
        // layout defaults.
        if(preferences.getPortName().equals("") ) return;

        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        TextView tvRiverName= (TextView) view.findViewById(R.id.tvRiverName);
        TextView tvLastMeasure= (TextView) view.findViewById(R.id.tvLastMeasure);
        TextView tvMeasuredAt= (TextView) view.findViewById(R.id.tvMeasuredAt);
        TextView tvVariation= (TextView) view.findViewById(R.id.tvVariation);
        TextView tvStatus= (TextView) view.findViewById(R.id.tvStatus);
        TextView tvPreviousMeasure= (TextView) view.findViewById(R.id.tvPreviousMeasure);
        TextView tvPreviousMeasuredAt= (TextView) view.findViewById(R.id.tvPreviousMeasuredAt);
        TextView tvAlert= (TextView) view.findViewById(R.id.tvAlert);
        TextView tvEvacuation= (TextView) view.findViewById(R.id.tvEvacuation);
        ImageView ivStatus=(ImageView) view.findViewById(R.id.ivStatus);
        TextView tvWeatherHigh= (TextView) getActivity().findViewById(R.id.tvWeatherHigh);
        TextView tvWeatherLow= (TextView) getActivity().findViewById(R.id.tvWeatherLow);
        TextView tvWeatherTemp= (TextView) getActivity().findViewById(R.id.tvWeatherTemp);
        ImageView ivWeatherCode=(ImageView) getActivity().findViewById(R.id.ivWeatherCode);

        // Cached values are the already formatted label texts saved at the end of
        // processServerInformation, so they are set verbatim with no resource formatting.
        tvTitle.setText(preferences.getPortName());
        tvRiverName.setText(preferences.getRiverName());
        tvLastMeasure.setText(preferences.getLastMeasure());
        tvMeasuredAt.setText(preferences.getMeasuredAt());
        tvVariation.setText(preferences.getVariation());
        tvStatus.setText(preferences.getStatus());
        tvPreviousMeasure.setText(preferences.getPreviousMeasure());
        tvPreviousMeasuredAt.setText(preferences.getPreviousMeasuredAt());
        tvAlert.setText(preferences.getAlert());
        tvEvacuation.setText(preferences.getEvacuation());
        // The icon is picked by a substring of the cached status text, for example text containing
        // "Creciendo" gives status_up; if no word matches, ivStatus keeps its current image.
        if(tvStatus.getText().toString().contains("Bajando"))
            ivStatus.setImageResource(R.drawable.status_down);
        else if (tvStatus.getText().toString().contains("Estacionado"))
            ivStatus.setImageResource(R.drawable.status_equal);
        else if (tvStatus.getText().toString().contains("Creciendo"))
            ivStatus.setImageResource(R.drawable.status_up);

        tvWeatherHigh.setText(preferences.getWeatherHigh());
        tvWeatherLow.setText(preferences.getWeatherLow());
        tvWeatherTemp.setText(preferences.getWeatherTemp());
        // The weather code is cached raw rather than as display text, so it is mapped to a
        // drawable again here.
        ivWeatherCode.setImageResource(UtilsHelper.getWeatherStatusImageFromCode(preferences.getWeatherCode(), ivWeatherCode.getContext()));
    }

    private void createOwnBroadcastReceiver(){
        //Register for receiving information
        awaitingForRequest = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.pririlia.alturadelriousa.RIVER_INFO_OK")) {
                    // A missing "code" extra defaults to 0, which the check below treats as
                    // success; message and data are read here, but only message is used, and only
                    // on failure.
                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");
                    String data = intent.getStringExtra("data");
                    if (code == 0) {
                        processServerInformation(intent);
                        // Re-run because a REFRESH_PORT broadcast may have changed portCode since
                        // the layout was last chosen.
                        showCorrectLayout();
                    } else {
                        DialogHelper.showDialog(getActivity(), "Error", "Razón: " + message,false);
                    }
                } else if (intent.getAction().equals("com.pririlia.alturadelriousa.RIVER_INFO_ERROR")) {
                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");
                    DialogHelper.showDialog(getActivity(), "Error", "Razón: " + message,false);
                } else if (intent.getAction().equals("com.pririlia.alturadelriousa.REFRESH_MAIN")) {
                    //Refresh the information of the current port
                    requestPortInformation(portCode);
                } else if (intent.getAction().equals("com.pririlia.alturadelriousa.REFRESH_PORT")) {
                    // Also changes which port the contact-info click sends, since onClick reads
                    // portCode at click time.
                    portCode=intent.getStringExtra("port_code");
                    requestPortInformation(portCode);
                }
            }
        };

        IntentFilter ifilt = new IntentFilter();
        ifilt.addAction("com.pririlia.alturadelriousa.RIVER_INFO_OK");
        ifilt.addAction("com.pririlia.alturadelriousa.RIVER_INFO_ERROR");
        ifilt.addAction("com.pririlia.alturadelriousa.REFRESH_PORT");
        ifilt.addAction("com.pririlia.alturadelriousa.REFRESH_MAIN");
        // The overload with an export flag exists from API 33. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts sent from within this app; before API 33 the app's signature
        // permission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(awaitingForRequest, ifilt, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // A null scheduler makes onReceive run on the main thread, which the view updates in
            // processServerInformation require.
            getActivity().registerReceiver(awaitingForRequest, ifilt, PublicValues.OWN_BROADCAST_PERMISSION, null);
        }
    }

    private void showCorrectLayout(){
        LinearLayout layoutPortSelect=(LinearLayout) view.findViewById(R.id.layoutPortSelect);
        LinearLayout layoutPortInfo2=(LinearLayout) view.findViewById(R.id.layoutPortInfo2);
        TextView tvWeatherHigh= (TextView) getActivity().findViewById(R.id.tvWeatherHigh);
        TextView tvWeatherLow= (TextView) getActivity().findViewById(R.id.tvWeatherLow);
        TextView tvWeatherTemp= (TextView) getActivity().findViewById(R.id.tvWeatherTemp);
        ImageView ivWeatherCode=(ImageView) getActivity().findViewById(R.id.ivWeatherCode);

        // With no port chosen, the info block is removed from layout (GONE) while the activity's
        // weather views are only hidden (INVISIBLE) and keep their space.
        if(portCode.equals("") || portCode.equals("null")) {
            layoutPortSelect.setVisibility(View.VISIBLE);
            layoutPortInfo2.setVisibility(View.GONE);
            tvWeatherHigh.setVisibility(View.INVISIBLE);
            tvWeatherLow.setVisibility(View.INVISIBLE);
            tvWeatherTemp.setVisibility(View.INVISIBLE);
            ivWeatherCode.setVisibility(View.INVISIBLE);
        }
        else{
            layoutPortSelect.setVisibility(View.GONE);
            layoutPortInfo2.setVisibility(View.VISIBLE);
            tvWeatherHigh.setVisibility(View.VISIBLE);
            tvWeatherLow.setVisibility(View.VISIBLE);
            tvWeatherTemp.setVisibility(View.VISIBLE);
            ivWeatherCode.setVisibility(View.VISIBLE);
        }
    }

    private void initializeServerData(){
        requestPortInformation(portCode);
    }

    private void requestPortInformation(String portCode) {
        // The same no-port check as showCorrectLayout, so no request is sent until a port is
        // chosen.
        if(portCode.equals("") || portCode.equals("null")) return;

        RestClientUsage restClientUsage = new RestClientUsage(getActivity().getApplicationContext());
        restClientUsage.getPortInformation(portCode);
    }

    private void processServerInformation(Intent intent) {
        String port_name, river_name, last_measure, measured_at, variation, status;
        String previous_measure, previous_measured_at, alert, evacuation, weather_code, weather_high, weather_low, weather_temp, weather_temp_unit;
        Boolean outdated, sd, isNew;

        // Any string extra absent from the intent comes back as null; only the weather values get
        // defaults further down.
        port_name = intent.getStringExtra("port_name");
        river_name = intent.getStringExtra("river_name");
        last_measure = intent.getStringExtra("last_measure");
        measured_at = intent.getStringExtra("measured_at");
        variation = intent.getStringExtra("variation");
        status = intent.getStringExtra("status");
        previous_measure = intent.getStringExtra("previous_measure");
        previous_measured_at = intent.getStringExtra("previous_measured_at");
        alert = intent.getStringExtra("alert");
        evacuation = intent.getStringExtra("evacuation");
        weather_code = intent.getStringExtra("weather_code");
        weather_high = intent.getStringExtra("weather_high");
        weather_low = intent.getStringExtra("weather_low");
        weather_temp = intent.getStringExtra("weather_temp");
        weather_temp_unit = intent.getStringExtra("weather_temp_unit");
        outdated = intent.getBooleanExtra("outdated",false);
        sd=intent.getBooleanExtra("sd",false);
        isNew=intent.getBooleanExtra("is_new",false);

        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        TextView tvRiverName= (TextView) view.findViewById(R.id.tvRiverName);
        TextView tvLastMeasure= (TextView) view.findViewById(R.id.tvLastMeasure);
        TextView tvMeasuredAt= (TextView) view.findViewById(R.id.tvMeasuredAt);
        TextView tvVariation= (TextView) view.findViewById(R.id.tvVariation);
        TextView tvStatus= (TextView) view.findViewById(R.id.tvStatus);
        TextView tvPreviousMeasure= (TextView) view.findViewById(R.id.tvPreviousMeasure);
        TextView tvPreviousMeasuredAt= (TextView) view.findViewById(R.id.tvPreviousMeasuredAt);
        TextView tvAlert= (TextView) view.findViewById(R.id.tvAlert);
        TextView tvEvacuation= (TextView) view.findViewById(R.id.tvEvacuation);
        ImageView ivStatus=(ImageView) view.findViewById(R.id.ivStatus);
        TextView tvWeatherHigh= (TextView) getActivity().findViewById(R.id.tvWeatherHigh);
        TextView tvWeatherLow= (TextView) getActivity().findViewById(R.id.tvWeatherLow);
        TextView tvWeatherTemp= (TextView) getActivity().findViewById(R.id.tvWeatherTemp);
        ImageView ivWeatherCode=(ImageView) getActivity().findViewById(R.id.ivWeatherCode);
        LinearLayout layoutPortQuality=(LinearLayout) view.findViewById(R.id.layoutPortQuality);
        ImageView ivNew=(ImageView) view.findViewById(R.id.ivNew);

        // Unlike tvAlert and tvEvacuation, which show the yes/no texts, these threshold-value
        // views belong to the activity's layout.
        TextView tvAlertValue=(TextView) getActivity().findViewById(R.id.tvAlertValue);
        TextView tvEvacuationValue=(TextView) getActivity().findViewById(R.id.tvEvacuationValue);

        tvTitle.setText(getString(R.string.label_value_port,port_name));
        tvRiverName.setText(getString(R.string.label_value_river,river_name));
        tvLastMeasure.setText(getString(R.string.label_value_last_measurement,last_measure));
        tvMeasuredAt.setText(measured_at);
        // For example, a variation of "0.5" is displayed as "(0.5 Ft.)".
        tvVariation.setText("("+variation+" Ft.)");
        tvPreviousMeasure.setText(getString(R.string.label_value_previous_measurement,previous_measure));
        tvPreviousMeasuredAt.setText(previous_measured_at);
        tvAlertValue.setText(getString(R.string.label_value_alert_level,alert));
        tvEvacuationValue.setText(getString(R.string.label_value_evacuation_alert,evacuation));

        // Missing weather extras become placeholders, so a reply without weather shows "Max:- °C"
        // instead of the word null; the fallback code still goes through the image lookup below.
        if(weather_code==null) weather_code="3200";
        if(weather_high==null) weather_high="-";
        if(weather_low==null) weather_low="-";
        if(weather_temp==null) weather_temp="-";
        if(weather_temp_unit==null) weather_temp_unit="C";

        // For example, high "30" with unit "C" gives "Max:30 °C"; the Min label puts a space after
        // the colon and the Max label does not.
        tvWeatherHigh.setText("Max:" + weather_high + " \u00B0" + weather_temp_unit);
        tvWeatherLow.setText("Min: " + weather_low + " \u00B0" + weather_temp_unit);
        tvWeatherTemp.setText(weather_temp+" \u00B0" + weather_temp_unit);
        ivWeatherCode.setImageResource(UtilsHelper.getWeatherStatusImageFromCode(weather_code, ivWeatherCode.getContext()));

        tvStatus.setText(getString(R.string.label_value_status, PortHelper.getStatusFromCode(status)));

        // last_measure, alert and evacuation must parse as floats. An alert is shown only when the
        // threshold is positive and the last measure reaches it, so last 12.5 with alert 12 shows
        // there_are_alert, and an alert of 0 always shows no_alert.
        if(Float.valueOf(last_measure)>=Float.valueOf(alert) && Float.valueOf(alert)>0) tvAlert.setText(getString(R.string.there_are_alert));
        else tvAlert.setText(getString(R.string.no_alert));

        // The same rule applied to the evacuation threshold, falling back to the
        // no_evacuation_alert text.
        if(Float.valueOf(last_measure)>=Float.valueOf(evacuation) && Float.valueOf(evacuation)>0) tvEvacuation.setText(getString(R.string.there_are_alert));
        else tvEvacuation.setText(getString(R.string.no_evacuation_alert));

        // Unlike processPreferencesInformation, which matches words in the status text, the icon
        // here comes from comparing the two readings.
        ivStatus.setImageResource(PortHelper.getStatusIconFromMeasurements(last_measure, previous_measure));

        // The quality colour is chosen by precedence: sd wins over outdated, and only when both
        // are false is the OK colour used.
        if(sd) layoutPortQuality.setBackgroundColor(getResources().getColor(R.color.portQualitySe));
        else if(outdated) layoutPortQuality.setBackgroundColor(getResources().getColor(R.color.portQualityOutdated));
        else layoutPortQuality.setBackgroundColor(getResources().getColor(R.color.portQualityOk));

        ivNew.setVisibility(isNew ? View.VISIBLE : View.GONE);
        //Guardar información en las preferencias
        preferences.setPortName(tvTitle.getText().toString());
        // What is stored is each view's final formatted text, including the yes/no alert texts
        // rather than the threshold values, which is why processPreferencesInformation can set
        // them back unchanged.
        preferences.setRiverName(tvRiverName.getText().toString());
        preferences.setLastMeasure(tvLastMeasure.getText().toString());
        preferences.setMeasuredAt(tvMeasuredAt.getText().toString());
        preferences.setVariation(tvVariation.getText().toString());
        preferences.setStatus(tvStatus.getText().toString());
        preferences.setPreviousMeasure(tvPreviousMeasure.getText().toString());
        preferences.setPreviousMeasuredAt(tvPreviousMeasuredAt.getText().toString());
        preferences.setAlert(tvAlert.getText().toString());
        preferences.setEvacuation(tvEvacuation.getText().toString());
        preferences.setWeatherHigh(tvWeatherHigh.getText().toString());
        preferences.setWeatherLow(tvWeatherLow.getText().toString());
        preferences.setWeatherTemp(tvWeatherTemp.getText().toString());
        // Stored as the raw code, possibly the fallback, because processPreferencesInformation
        // converts it to an image itself.
        preferences.setWeatherCode(weather_code);

        ((PublicValues) getActivity().getApplicationContext()).createAnalyticsEvent("port_information", port_name);
    }


    /**
     * Initialize controls and UI elements
     */
    private void initializeControls(){
        RelativeLayout rlContactInfo=(RelativeLayout) view.findViewById(R.id.rlContactInfo);

        rlContactInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the current portCode, which may be empty or "null" when no port has been
                // chosen.
                Intent intent =  new Intent(getActivity().getBaseContext(), PortContactInfoActivity.class);
                intent.putExtra("port_code", portCode);
                startActivity(intent);
            }
        });
    }
}
