/*
 * Base of the list adapters. It holds the activity, the row data and one row layout id, answers
 * the BaseAdapter queries straight from the list, and leaves the filling of each row to a
 * subclass's bindRow. getView inflates a row only when no recycled view is given, so bindRow must
 * set every view it uses on each call.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rows of the app's lists: one HashMap of texts per row, shown with one row layout.
 */
public abstract class MapListAdapter extends BaseAdapter {

    protected Activity activity;
    /**
     * The list passed in is kept as the same reference, so later changes to it show after
     * notifyDataSetChanged.
     */
    protected ArrayList<HashMap<String, String>> data;
    private int rowLayout;

    public MapListAdapter(Activity activity, ArrayList<HashMap<String, String>> data, int rowLayout) {
        this.activity = activity;
        this.data = data;
        this.rowLayout = rowLayout;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever rows are inserted or removed.
        return position;
    }

    public HashMap<String, String> getItemData(int position) {
        return data.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // attachToRoot is false because the ListView adds the row itself. Parent is still
            // passed so that the row's layout params are applied.
            row = LayoutInflater.from(activity).inflate(rowLayout, parent, false);
        }
        bindRow(row, data.get(position), position);
        return row;
    }

    protected abstract void bindRow(View row, HashMap<String, String> item, int position);
}
