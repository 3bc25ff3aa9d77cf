/*
 * Lists alert ports, one row of row_alert_port per HashMap of texts, through MapListAdapter, and
 * fills each row in bindMeasure. bindMeasure is static and package-visible so that
 * FavoritePortsAdapter can fill the same measurement views in its own rows. Any layout it is used
 * with must hold all six view ids it looks up.
 */
package adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pririlia.alturadelriousa.R;

import helpers.PortHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class AlertPortsAdapter extends MapListAdapter {

    public AlertPortsAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        super(activity, data, R.layout.row_alert_port);
    }

    @Override
    protected void bindRow(View row, HashMap<String, String> item, int position) {
        // The row is filled by bindMeasure alone, so position plays no part here.
        bindMeasure(activity, row, item);
    }

    /**
     * Fills the views that the alert and favourite rows share.
     */
    static void bindMeasure(Activity activity, View row, HashMap<String, String> item) {
        TextView tvTitle = (TextView) row.findViewById(R.id.tvTitle);
        TextView tvRiverName = (TextView) row.findViewById(R.id.tvRiverName);
        TextView tvLastMeasure = (TextView) row.findViewById(R.id.tvLastMeasure);
        TextView tvMeasuredAt = (TextView) row.findViewById(R.id.tvMeasuredAt);
        TextView tvVariation = (TextView) row.findViewById(R.id.tvVariation);
        TextView tvStatus = (TextView) row.findViewById(R.id.tvStatus);

        tvTitle.setText(item.get("port_name"));
        tvRiverName.setText(activity.getString(R.string.label_value_river, item.get("river_name")));
        tvLastMeasure.setText(activity.getString(R.string.label_value_last_measurement, item.get("last_measure")));
        tvMeasuredAt.setText(item.get("measured_at"));
        // The variation is wrapped by hand, so "0.3" shows as "(0.3 Ft.)". A missing key prints as
        // "(null Ft.)", since string concatenation turns null into "null".
        tvVariation.setText("(" + item.get("variation") + " Ft.)");
        // The raw status code is turned into text by PortHelper.getStatusFromCode before it goes
        // into the status label.
        tvStatus.setText(activity.getString(R.string.label_value_status, PortHelper.getStatusFromCode(item.get("status"))));
    }
}
