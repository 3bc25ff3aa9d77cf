/*
 * Tests of the port contact screen: each test starts the server, opens PortContactInfoActivity
 * with a port_code extra, then waits for either filled fields or an alert dialog.
 */
package com.pririlia.alturadelriousa;

import static com.pririlia.alturadelriousa.AppHarness.pumpUntil;
import static com.pririlia.alturadelriousa.AppHarness.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PortContactInfoActivityTest {

    private static PortContactInfoActivity start(String portCode) {
        server();
        Intent intent = new Intent(AppHarness.app(), PortContactInfoActivity.class).putExtra("port_code", portCode);
        return Robolectric.buildActivity(PortContactInfoActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheContactFieldsOfThePort() {
        PortContactInfoActivity activity = start("CAI06");
        TextView phone = (TextView) activity.findViewById(R.id.tvPhone);
        // The phone field stays empty until the contact reply arrives, so it serves as the signal
        // that the other fields are filled too.
        pumpUntil(() -> phone.getText().length() > 0);

        assertEquals("+1 618 555 0106", phone.getText().toString());
        assertEquals("Oficina del puerto de Cairo", ((TextView) activity.findViewById(R.id.tvName)).getText().toString());
        assertEquals("cairo@example.com", ((TextView) activity.findViewById(R.id.tvEmail)).getText().toString());
    }

    @Test
    public void aPortWithoutContactOrAnUnknownPortShowsTheReason() {
        // PIT09 has no contact info, and the dialog message says so ("no tiene").
        start("PIT09");
        pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("no tiene"));

        // An unknown code must end in a different dialog, containing "Ups!". The wait condition
        // reads the latest dialog, which is still the previous one until the new one shows, so it
        // cannot be null here.
        start("NOPE");
        pumpUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Ups!"));
    }
}
