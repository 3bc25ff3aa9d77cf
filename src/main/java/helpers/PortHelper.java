/*
 * Converts port readings for display. A status code string becomes an English label, and a
 * measured height compared with a warning height selects a down, equal, up or unknown icon.
 */
package helpers;

import com.pririlia.alturadelriousa.R;

public class PortHelper
{
    public static String getStatusFromCode(String code)
    {
        String status;

        // Matching is exact and case-sensitive, so any other code, such as "MINOR", gives
        // "Undefined". A null code throws NullPointerException from the string switch.
        switch (code)
        {
            case "not_defined":
                status = "Not defined";
                break;

            case "low_threshold":
                status = "Low threshold";
                break;

            case "minor":
                status = "Minor";
                break;

            case "moderate":
                status = "Moderate";
                break;

            case "major":
                status = "Major";
                break;

            case "no_flooding":
                status = "No flooding";
                break;

            case "obs_not_current":
                status = "Obs. not current";
                break;

            case "out_of_service":
                status = "Out of service";
                break;

            case "action":
                status = "Action";
                break;

            default:
                status = "Undefined";
                break;
        }

        return status;
    }

    public static int getStatusIconFromMeasurements(String height, String warningHeight)
    {
        int iconResource;

        // Both strings are parsed as floats, so non-numeric text throws NumberFormatException. For
        // example, "1.5" against "2" gives status_down.
        if(Float.valueOf(height) < Float.valueOf(warningHeight))
        {
            iconResource = R.drawable.status_down;
        }
        else if(Float.parseFloat(height) == Float.parseFloat(warningHeight))
        {
            iconResource = R.drawable.status_equal;
        }
        else if(Float.valueOf(height) > Float.valueOf(warningHeight))
        {
            iconResource = R.drawable.status_up;
        }
        else
        {
            // Reached only when a value is NaN, because every comparison with NaN is false; "NaN"
            // against "2" gives status_unknown.
            iconResource = R.drawable.status_unknown;
        }

        return iconResource;
    }
}
