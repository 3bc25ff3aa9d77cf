/*
 * Tests of the searchable, paged list of all ports. start() launches PortsListActivity after
 * starting the server and waits for the first rows. Each test then scrolls, searches, taps a row
 * or taps a star, and checks the adapter, the broadcasts caught through AppHarness.listen, or
 * whether the activity is finishing.
 */
package com.pririlia.alturadelriousa;

import static com.pririlia.alturadelriousa.AppHarness.app;
import static com.pririlia.alturadelriousa.AppHarness.pumpUntil;
import static com.pririlia.alturadelriousa.AppHarness.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adapters.PortsAdapter;
import preferences.Preferences;

@RunWith(RobolectricTestRunner.class)
public class PortsListActivityTest {

    /**
     * The one-element holder array lets start() hand back the activity as well as the list, which
     * it returns.
     */
    private static ListView start(PortsListActivity[] holder) {
        server();
        holder[0] = Robolectric.buildActivity(PortsListActivity.class).setup().get();
        ListView list = (ListView) holder[0].findViewById(R.id.lvPorts);
        // The adapter must exist at once, or getCount throws; the wait is only for its first rows.
        pumpUntil(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void pagesOfThirtyThenTheEndOfTheList() {
        List<Intent> pages = AppHarness.listen("RIVER_LIST_OK");
        PortsListActivity[] activity = new PortsListActivity[1];
        ListView list = start(activity);
        // The first page holds thirty rows.
        assertEquals(30, list.getAdapter().getCount());

        // Selecting row 29, the last of the first page, brings a second page of five rows, for 35
        // in all.
        list.setSelection(29);
        pumpUntil(() -> list.getAdapter().getCount() == 35);
        // Selecting the new last row, 34, and letting the looper settle must bring no third reply,
        // so exactly two RIVER_LIST_OK broadcasts arrive.
        list.setSelection(34);
        AppHarness.settle();
        assertEquals(2, pages.size());
    }

    @Test
    public void searchTextFiltersByPortOrRiver() {
        PortsListActivity[] activity = new PortsListActivity[1];
        ListView list = start(activity);
        // "ohio" is typed, then the search icon is tapped. Four rows are expected, with Cairo
        // first, so the text can match the river as well as the port.
        AppHarness.type(activity[0], R.id.etSearch, "ohio");
        activity[0].findViewById(R.id.ivSearch).performClick();
        pumpUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("Cairo", ((PortsAdapter) list.getAdapter()).getItemData(0).get("port_name"));
    }

    @Test
    public void tappingAPortChoosesIt() {
        List<Intent> refresh = AppHarness.listen("REFRESH_PORT");
        PortsListActivity[] activity = new PortsListActivity[1];
        ListView list = start(activity);
        // Position 1 is STL02. Tapping it stores the code, broadcasts REFRESH_PORT with the same
        // code and closes the list.
        list.performItemClick(null, 1, 1);
        pumpUntil(() -> refresh.size() == 1);

        assertEquals("STL02", new Preferences(app()).getPortCode());
        assertEquals("STL02", refresh.get(0).getStringExtra("port_code"));
        assertTrue(activity[0].isFinishing());
    }

    @Test
    public void theStarAddsAndRemovesAFavourite() {
        AppHarness.signIn();
        PortsListActivity[] activity = new PortsListActivity[1];
        ListView list = start(activity);
        PortsAdapter adapter = (PortsAdapter) list.getAdapter();

        // The star flips the row's favorite field from "0" to "1" and its tag from "no" to "yes",
        // and the second tap flips both back. starOf is called again after each change, because
        // the row views can be rebound.
        starOf(list, 2).performClick();
        pumpUntil(() -> "1".equals(adapter.getItemData(2).get("favorite")));
        assertEquals("yes", starOf(list, 2).getTag());

        starOf(list, 2).performClick();
        pumpUntil(() -> "0".equals(adapter.getItemData(2).get("favorite")));
        assertEquals("no", starOf(list, 2).getTag());
    }

    @Test
    public void aStarWithoutSessionClosesTheList() {
        PortsListActivity[] activity = new PortsListActivity[1];
        ListView list = start(activity);
        // With no session, tapping a star closes the list; the wait on isFinishing is the whole
        // check.
        starOf(list, 0).performClick();
        pumpUntil(activity[0]::isFinishing);
    }

    private static ImageView starOf(ListView list, int position) {
        // getChildAt counts visible rows only, so the first visible position is subtracted. A row
        // that is off screen gives null, and the next line throws.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return (ImageView) row.findViewById(R.id.ivFavorite);
    }
}
