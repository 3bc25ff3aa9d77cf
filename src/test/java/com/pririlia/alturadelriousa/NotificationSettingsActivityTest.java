/*
 * Checks that the notification settings screen saves the seek bar value and the allowed flag for a
 * signed-in user, and shows both again in a new activity. start() waits until the seek bar is
 * enabled and the topics list has an adapter, so both replies have arrived before any test checks
 * them.
 */
package com.pririlia.alturadelriousa;

import static com.pririlia.alturadelriousa.AppHarness.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adapters.NotificationTopicsAdapter;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest {

    private static NotificationSettingsActivity start() {
        NotificationSettingsActivity activity = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        ListView topics = (ListView) activity.findViewById(R.id.lvNotificationTopics);
        pumpUntil(() -> activity.findViewById(R.id.sbNotificationMeasure).isEnabled() && topics.getAdapter() != null);
        return activity;
    }

    @Test
    public void theMeasureIsSavedAndReadBackInTenths() {
        // The user signs in first, since the settings belong to the account.
        AppHarness.signIn();
        NotificationSettingsActivity activity = start();
        NotificationTopicsAdapter topics = (NotificationTopicsAdapter) ((ListView) activity.findViewById(R.id.lvNotificationTopics)).getAdapter();
        // Four topics are expected, and the first one has the key flood_alerts.
        assertEquals(4, topics.getCount());
        assertEquals("flood_alerts", topics.getItemData(0).get("key"));

        ((SeekBar) activity.findViewById(R.id.sbNotificationMeasure)).setProgress(25);
        CheckBox allowed = (CheckBox) activity.findViewById(R.id.cbNotificationAllowed);
        // Clicking the box disables it right away and enables it again when the save reply
        // arrives, so the wait on isEnabled marks the end of the save.
        allowed.performClick();
        assertTrue(!allowed.isEnabled());
        pumpUntil(allowed::isEnabled);

        // A second activity is used, and not the same one, so the values must come back from the
        // stored settings rather than from widgets that still hold them.
        NotificationSettingsActivity again = start();
        assertEquals(25, ((SeekBar) again.findViewById(R.id.sbNotificationMeasure)).getProgress());
        assertEquals("2.5 m", ((TextView) again.findViewById(R.id.tvNotificationMeasure)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.cbNotificationAllowed)).isChecked());
    }
}
