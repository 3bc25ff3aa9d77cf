/*
 * Lists all ports in row_port rows: name, river, a "new" badge, a background colour for data
 * quality and a favourite star. The star keeps the favourite state in its view tag, "yes" or "no".
 * A click reads that tag to choose between deleting and posting the favourite through
 * RestClientUsage, and the click itself leaves the tag unchanged.
 */
package adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.RestClientUsage;

import com.pririlia.alturadelriousa.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PortsAdapter extends MapListAdapter {

    public PortsAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        super(activity, data, R.layout.row_port);
    }

    @Override
    protected void bindRow(View row, final HashMap<String, String> item, final int position) {
        TextView tvTitle = (TextView) row.findViewById(R.id.tvTitle);
        TextView tvRiverName = (TextView) row.findViewById(R.id.tvRiverName);
        ImageView ivNew = (ImageView) row.findViewById(R.id.ivNew);
        LinearLayout layoutPortQuality = (LinearLayout) row.findViewById(R.id.layoutPortQuality);
        final ImageView ivFavorite = (ImageView) row.findViewById(R.id.ivFavorite);

        tvTitle.setText(item.get("port_name"));
        tvRiverName.setText(item.get("river_name"));
        // The badge is taken out of the layout with GONE unless is_new is exactly "true".
        ivNew.setVisibility("true".equals(item.get("is_new")) ? View.VISIBLE : View.GONE);

        // Quality "sd" and "outdated" each get their own colour. Any other value, including a
        // missing one, gets the ok colour.
        if ("sd".equals(item.get("quality")))
            layoutPortQuality.setBackgroundColor(activity.getResources().getColor(R.color.portQualitySe));
        else if ("outdated".equals(item.get("quality")))
            layoutPortQuality.setBackgroundColor(activity.getResources().getColor(R.color.portQualityOutdated));
        else
            layoutPortQuality.setBackgroundColor(activity.getResources().getColor(R.color.portQualityOk));

        // The tag is set on every bind so that a recycled row never keeps the previous item's
        // favourite state.
        if ("1".equals(item.get("favorite"))) {
            ivFavorite.setTag("yes");
            ivFavorite.setImageResource(android.R.drawable.btn_star_big_on);
        } else {
            ivFavorite.setTag("no");
            ivFavorite.setImageResource(android.R.drawable.btn_star_big_off);
        }

        ivFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RestClientUsage client = new RestClientUsage(activity.getApplicationContext());
                // For example, a port bound with favorite "1" has the tag "yes", so a click sends
                // deleteFavoritePort with its code and row position.
                if ("yes".equals(ivFavorite.getTag()))
                    client.deleteFavoritePort(item.get("code"), position);
                else
                    client.postFavoritePort(item.get("code"), position);
            }
        });
    }
}
