/*
 * Tests of the favourites and alert-port lists. Favourites are added through RestClientUsage
 * without any screen, and each call's success broadcast is caught through AppHarness.listen. The
 * list activities then load the saved rows and let the user remove a row or choose one, and the
 * removals are checked to persist in a new activity.
 */
package com.pririlia.alturadelriousa;

import static com.pririlia.alturadelriousa.AppHarness.app;
import static com.pririlia.alturadelriousa.AppHarness.pumpUntil;
import static com.pririlia.alturadelriousa.AppHarness.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adapters.AlertPortsAdapter;
import adapters.FavoritePortsAdapter;
import api.RestClientUsage;
import preferences.Preferences;

@RunWith(RobolectricTestRunner.class)
public class PortListsTest {

    @Test
    public void favouritesAreChosenAndRemovedUntilNoDataShows() {
        AppHarness.signIn();
        // listen gives a list that fills as broadcasts arrive. Waiting after each post stores
        // CAI06 before MSP01, and the row assertions below depend on that order.
        List<android.content.Intent> added = AppHarness.listen("INTENT_FAVORITE_PORT_ADD_OK");
        new RestClientUsage(app()).postFavoritePort("CAI06", 0);
        pumpUntil(() -> added.size() == 1);
        new RestClientUsage(app()).postFavoritePort("MSP01", 1);
        pumpUntil(() -> added.size() == 2);

        FavoritePortsActivity activity = Robolectric.buildActivity(FavoritePortsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lvPorts);
        pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        FavoritePortsAdapter adapter = (FavoritePortsAdapter) list.getAdapter();
        // The favourite rows carry the port name and the variation, as strings.
        assertEquals("Cairo", adapter.getItemData(0).get("port_name"));
        assertEquals("1.3", adapter.getItemData(0).get("variation"));

        // getChildAt(0) is the first visible row. After each removal the adapter shrinks and the
        // rows are rebound, so the same index reaches the next remaining favourite.
        list.getChildAt(0).findViewById(R.id.ivRemove).performClick();
        pumpUntil(() -> adapter.getCount() == 1);
        list.getChildAt(0).findViewById(R.id.ivRemove).performClick();
        pumpUntil(() -> adapter.getCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutNoData).getVisibility());

        // A new activity that still finds no data shows that the removals were saved, not only
        // taken out of the adapter.
        FavoritePortsActivity again = Robolectric.buildActivity(FavoritePortsActivity.class).setup().get();
        pumpUntil(() -> again.findViewById(R.id.layoutNoData).getVisibility() == View.VISIBLE);
    }

    @Test
    public void choosingAFavouriteSetsThePort() {
        AppHarness.signIn();
        List<android.content.Intent> added = AppHarness.listen("INTENT_FAVORITE_PORT_ADD_OK");
        new RestClientUsage(app()).postFavoritePort("PIT09", 0);
        pumpUntil(() -> added.size() == 1);

        FavoritePortsActivity activity = Robolectric.buildActivity(FavoritePortsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lvPorts);
        pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // performItemClick accepts a null view. Choosing the row stores PIT09 as the port and
        // closes the list.
        list.performItemClick(null, 0, 0);
        assertEquals("PIT09", new Preferences(app()).getPortCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alertPortsAreThoseAtOrOverTheirAlertLevel() {
        // The alert list needs no sign-in, only the server.
        server();
        AlertPortsActivity activity = Robolectric.buildActivity(AlertPortsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lvPorts);
        pumpUntil(() -> list.getAdapter() != null);
        AlertPortsAdapter adapter = (AlertPortsAdapter) list.getAdapter();

        List<String> codes = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            codes.add(adapter.getItemData(i).get("code"));
        }
        // Seven ports are expected, in this exact order.
        assertEquals(List.of("STL02", "MEM03", "VKS05", "CAI06", "HOU27", "HAR32", "FGO35"), codes);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutNoData).getVisibility());

        // Position 3 in that order is CAI06, so clicking it must store that code.
        list.performItemClick(null, 3, 3);
        assertEquals("CAI06", new Preferences(app()).getPortCode());
    }
}
