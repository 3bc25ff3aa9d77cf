/*
 * Shows one notification topic per row, with its name, its description and a subscription
 * checkbox. The box is checked only when the item's "subscribed" value is exactly "true", and any
 * other value, or none, leaves it unchecked.
 */
package adapters;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pririlia.alturadelriousa.R;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationTopicsAdapter extends MapListAdapter {

    public NotificationTopicsAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        super(activity, data, R.layout.row_notification_topic);
    }

    @Override
    protected void bindRow(View row, HashMap<String, String> item, int position) {
        TextView tvName = (TextView) row.findViewById(R.id.tvName);
        TextView tvDescription = (TextView) row.findViewById(R.id.tvDescription);
        CheckBox cbSubscribed = (CheckBox) row.findViewById(R.id.cbSubscribed);

        tvName.setText(item.get("name"));
        tvDescription.setText(item.get("description"));
        // Calling equals on the literal means a missing key gives false instead of a
        // NullPointerException.
        cbSubscribed.setChecked("true".equals(item.get("subscribed")));
    }
}
