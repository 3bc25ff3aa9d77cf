/*
 * Checks that Preferences reads back what it stores, without keeping the value as plain text in
 * the zm_preferences file, and that it creates the UUID only once.
 */
package preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aValueIsReadBackAsPutAndNotStoredAsPlainText() {
        Preferences preferences = new Preferences(context);
        // A password that was never set reads as an empty string, not null.
        assertEquals("", preferences.getLastPassword());
        preferences.setLastPassword("contraseña secreta");

        assertEquals("contraseña secreta", new Preferences(context).getLastPassword());
        // The raw file is read with SharedPreferences, bypassing Preferences, to show that the
        // stored form does not contain the word.
        SharedPreferences file = context.getSharedPreferences("zm_preferences", Context.MODE_PRIVATE);
        assertFalse(file.getAll().toString().contains("secreta"));
    }

    @Test
    public void theUuidIsMadeOnceAndKept() {
        String first = new Preferences(context).getUUID();
        // 36 characters is the length of a UUID in its usual dashed form. A second instance
        // returns the same value, so it is stored and not made again.
        assertEquals(36, first.length());
        assertEquals(first, new Preferences(context).getUUID());
    }
}
