/*
 * Robolectric checks of the static helper classes: a custom toast view, date and weather-code
 * conversion, camel casing, sharing through a chooser, resolving a content URI to a path, and
 * turning measures and status codes into icons and text. Each test calls the helpers directly with
 * the application context, and no activity is involved.
 */
package helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlia.alturadelriousa.R;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aToastShowsItsTextAndIcon() {
        // The toast uses its own layout, so the text and icon are looked up by id in the toast's
        // view. The icon is set as the ImageView background, not its image drawable.
        ToastHelper.showToast(context, "Hecho", ToastHelper.ICON_WARNING);
        android.view.View view = ShadowToast.getLatestToast().getView();
        assertEquals("Hecho", ((TextView) view.findViewById(R.id.tvText)).getText().toString());
        assertEquals(R.drawable.icon_warning_small,
                shadowOf(((ImageView) view.findViewById(R.id.ivIcon)).getBackground()).getCreatedFromResId());
    }

    @Test
    public void theServersDatesAndWeatherCodes() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed for one assertion and restored in finally, so a failed
        // assertion cannot leave other tests in the Chicago zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            // The -0600 offset matches Chicago in December, so the local time stays 07:12.
            assertEquals("07:12", UtilsHelper.customFormatTime("2026-12-17T07:12:00.000-0600"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // A string in this shape does not parse, and it gives null rather than throwing.
        assertNull(UtilsHelper.stringToDate("2026-12-17 07:12"));
        assertEquals(R.drawable.weather_code_3200, UtilsHelper.getWeatherStatusImageFromCode("26", context));
        // Each word is capitalised and the rest is lowercased, but the spaces are kept: a double
        // space stays double and a leading space stays in front.
        assertEquals("San  Juan", UtilsHelper.toCamelCase("SAN  juan"));
        assertEquals(" San Juan", UtilsHelper.toCamelCase(" san juan"));
    }

    @Test
    public void sharingGoesThroughAChooser() {
        UtilsHelper.shareIntent("Asunto", "Mensaje", context);
        // The share goes through ACTION_CHOOSER; the message is carried in the intent wrapped
        // under EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Mensaje", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        UtilsHelper.shareImageUsingIntent(context, "Asunto", "Mensaje ", Uri.parse("content://media/external/images/media/7"), "https://example.com");
        chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void aContentUriWithoutAFilePathGivesItsOwnPath() {
        Uri uri = Uri.parse("content://downloads/public_downloads/7");
        // The cursor has only a _display_name column and no file-path column, so the helper falls
        // back to the URI's own path.
        RoboCursor noDataColumn = new RoboCursor();
        noDataColumn.setColumnNames(java.util.Arrays.asList("_display_name"));
        noDataColumn.setResults(new Object[][] {{"plano.png"}});
        shadowOf(context.getContentResolver()).setCursor(uri, noDataColumn);
        assertEquals("/public_downloads/7", FileHelper.getRealPathFromURI(uri, context));
    }

    @Test
    public void statusIconComparesTheMeasures() {
        // The measures are compared as numbers: "2.0" against "2" gives status_equal, which a
        // plain string comparison would not. 1.5 gives status_down and 2.5 gives status_up.
        assertEquals(R.drawable.status_down, PortHelper.getStatusIconFromMeasurements("1.5", "2"));
        assertEquals(R.drawable.status_equal, PortHelper.getStatusIconFromMeasurements("2.0", "2"));
        assertEquals(R.drawable.status_up, PortHelper.getStatusIconFromMeasurements("2.5", "2"));
        assertEquals("Obs. not current", PortHelper.getStatusFromCode("obs_not_current"));
    }
}
