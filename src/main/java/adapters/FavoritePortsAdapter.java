/*
 * Lists the user's favourite ports in row_favorite_port rows. AlertPortsAdapter.bindMeasure first
 * fills the shared measurement views, and this adapter then adds the previous measure, the alert
 * and evacuation levels, a trend icon and a weather icon. Each row's remove icon asks
 * RestClientUsage to delete that favourite on the server, passing the port code and the row
 * position.
 */
package adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import api.RestClientUsage;

import com.pririlia.alturadelriousa.R;

import helpers.PortHelper;
import helpers.UtilsHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoritePortsAdapter extends MapListAdapter {

    public FavoritePortsAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        super(activity, data, R.layout.row_favorite_port);
    }

    @Override
    protected void bindRow(View row, final HashMap<String, String> item, final int position) {
        // row_favorite_port must contain every view id that bindMeasure looks up, or that lookup
        // yields null and the bind fails.
        AlertPortsAdapter.bindMeasure(activity, row, item);

        TextView tvPreviousMeasure = (TextView) row.findViewById(R.id.tvPreviousMeasure);
        TextView tvAlertValue = (TextView) row.findViewById(R.id.tvAlertValue);
        TextView tvEvacuationValue = (TextView) row.findViewById(R.id.tvEvacuationValue);
        ImageView ivStatus = (ImageView) row.findViewById(R.id.ivStatus);
        ImageView ivWeatherCode = (ImageView) row.findViewById(R.id.ivWeatherCode);
        ImageView ivRemove = (ImageView) row.findViewById(R.id.ivRemove);

        tvPreviousMeasure.setText(activity.getString(R.string.label_value_previous_measurement, item.get("previous_measure")));
        tvAlertValue.setText(activity.getString(R.string.label_value_alert_level, item.get("alert")));
        tvEvacuationValue.setText(activity.getString(R.string.label_value_evacuation_alert, item.get("evacuation")));
        // PortHelper picks the icon from the last and previous measurements together.
        ivStatus.setImageResource(PortHelper.getStatusIconFromMeasurements(item.get("last_measure"), item.get("previous_measure")));
        ivWeatherCode.setImageResource(UtilsHelper.getWeatherStatusImageFromCode(item.get("weather_code"), activity));

        // The listener is set again on each bind and replaces the one from a recycled row's
        // earlier item, so a click always acts on the item now shown.
        ivRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item and position are captured as finals. Each click builds a new client on the
                // application context rather than on the activity.
                new RestClientUsage(activity.getApplicationContext()).deleteFavoritePort(item.get("code"), position);
            }
        });
    }
}
