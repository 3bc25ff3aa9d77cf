/*
 * Exercises RestClientUsage calls that run with no activity and report their results only as
 * broadcasts. The test signs in, puts the email and token into the application object so that
 * later account calls use them, then checks the Firebase attribute updates and the weather alerts.
 */
package com.pririlia.alturadelriousa;

import static com.pririlia.alturadelriousa.AppHarness.app;
import static com.pririlia.alturadelriousa.AppHarness.pumpUntil;
import static com.pririlia.alturadelriousa.AppHarness.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.RestClientUsage;

@RunWith(RobolectricTestRunner.class)
public class RestClientUsageTest {

    @Test
    public void callsWithoutAScreenBroadcastTheirReplies() throws Exception {
        server();
        List<Intent> signIn = AppHarness.listen("SIGN_IN_OK");
        List<Intent> firebase = AppHarness.listen("INTENT_ACCOUNT_UPDATE_FCM_ATTRIBUTES_OK");
        List<Intent> alerts = AppHarness.listen("INTENT_WEATHER_ALERTS_OK");
        // A new email each run makes the call sign up a fresh account; that account has no
        // favourites, hence the empty selected_port_code.
        String email = AppHarness.newEmail();

        new RestClientUsage(app()).postUserSignInOrSignUp(email, "secret1");
        pumpUntil(() -> signIn.size() == 1);
        assertEquals(0, signIn.get(0).getIntExtra("code", -1));
        assertEquals("", signIn.get(0).getStringExtra("selected_port_code"));
        // Until the email and token are set, the account calls below would run as an unknown user.
        app().setEmail(email);
        app().setToken(signIn.get(0).getStringExtra("token"));

        new RestClientUsage(app()).putAccountUpdateFirebaseAttributes("firebase-1", "cm-1");
        pumpUntil(() -> firebase.size() == 1);
        assertTrue(firebase.get(0).getStringExtra("data").contains("firebase-1"));
        new RestClientUsage(app()).putRefreshFirebaseCmToken("cm-2");
        // Both Firebase calls report under the same action, so the second reply sits at index 1.
        pumpUntil(() -> firebase.size() == 2);
        assertTrue(firebase.get(1).getStringExtra("data").contains("cm-2"));

        new RestClientUsage(app()).getWeatherAlerts();
        pumpUntil(() -> alerts.size() == 1);
        // The data extra is a JSON array held as a string; two alerts are expected.
        assertEquals(2, new JSONArray(alerts.get(0).getStringExtra("data")).length());
    }
}
