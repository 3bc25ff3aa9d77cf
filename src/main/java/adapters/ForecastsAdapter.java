/*
 * Shows one weather forecast per row_forecast row. The day, date, text, high and low are copied
 * straight from the item's HashMap with no formatting or unit added, and UtilsHelper picks the
 * icon from the item's "code" value.
 */
package adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlia.alturadelriousa.R;

import helpers.UtilsHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ForecastsAdapter extends MapListAdapter {

    public ForecastsAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        super(activity, data, R.layout.row_forecast);
    }

    @Override
    protected void bindRow(View row, HashMap<String, String> item, int position) {
        TextView tvDay = (TextView) row.findViewById(R.id.tvDay);
        TextView tvDate = (TextView) row.findViewById(R.id.tvDate);
        TextView tvText = (TextView) row.findViewById(R.id.tvText);
        TextView tvHigh = (TextView) row.findViewById(R.id.tvHigh);
        TextView tvLow = (TextView) row.findViewById(R.id.tvLow);
        ImageView ivWeatherCode = (ImageView) row.findViewById(R.id.ivWeatherCode);

        tvDay.setText(item.get("day"));
        tvDate.setText(item.get("date"));
        tvText.setText(item.get("text"));
        tvHigh.setText(item.get("high"));
        tvLow.setText(item.get("low"));
        // Here the weather code is read from "code", whereas favourite rows read it from
        // "weather_code".
        ivWeatherCode.setImageResource(UtilsHelper.getWeatherStatusImageFromCode(item.get("code"), activity));
    }
}
