package helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless static helpers. Date formatters are built per call with the device's default locale
 * and time zone, so no formatter state is shared between threads.
 */
public class UtilsHelper {

    /**
     * Gets the current date and time in short format in string
     *
     * @return String containing the current date and time in short format
     */
    public static String currentDateTimeShort() {
        Calendar calendar = Calendar.getInstance();
        // 24-hour clock, zero-padded, so 00:05:07 renders as "00:05:07".
        String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        return sdf.format(calendar.getTime());
    }

    /**
     * Gets the current date and time as a string
     *
     * @return String containing the current date and time
     */
    public static String currentDateTime() {
        Calendar calendar = Calendar.getInstance();

        return calendar.getTime().toString();
    }

    /**
     * Gets the current date in short format in string
     *
     * @return String containing the current date in short format
     */
    public static String currentDate() {
        Calendar calendar = Calendar.getInstance();
        String format = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        return sdf.format(calendar.getTime());
    }

    /**
     * Gets the current time in string
     *
     * @return String containing the current time in string
     */
    public static String currentTime() {
        String strMin, strHour;
        Calendar calendar = Calendar.getInstance();

        int min = calendar.get(Calendar.MINUTE);
        // The 24-hour value (0-23). Minutes are not zero-padded, so 9:05 renders as "9:5".
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        strMin = String.valueOf(min);
        strHour = String.valueOf(hour);

        return strHour + ":" + strMin;
    }


    /**
     * Gets the current app version as a numeric string
     *
     * @param pActivity Android Context
     * @return String the current app version
     */
    public static String appVersionNameToCompare(Context pActivity) {
        // Dots are removed, so "1.2.10" becomes "1210". This needs a non-null version name; a null
        // from appVersionName makes this call throw.
        return appVersionName(pActivity).replace(".", "");
    }

    /**
     * Gets the current app version as a string
     *
     * @param pActivity Android Context
     * @return String the current app version
     */
    public static String appVersionName(Context pActivity) {
        String versionName = null;

        try {
            // This looks up the app's own package. If the lookup fails, the method returns null.
            PackageInfo pi = pActivity.getPackageManager().getPackageInfo(pActivity.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Gets the version code app
     *
     * @param pActivity Android Context
     * @return Int the current app version code
     */
    public static int appVersionNumber(Context pActivity) {
        int versionCode = 0;
        try {
            PackageInfo pi = pActivity.getPackageManager().getPackageInfo(pActivity.getPackageName(), 0);
            // This stays 0 if the package lookup fails.
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Call to Android intent to share data
     *
     * @param pSubject  Subject
     * @param pMessage  Message
     * @param pActivity Android Context
     */
    public static void shareIntent(String pSubject, String pMessage, Context pActivity) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, pSubject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, pMessage);
        intent.setType("text/plain");
        // FLAG_ACTIVITY_NEW_TASK is required when pActivity is not an Activity; otherwise
        // startActivity throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser is a separate Intent, so it needs the NEW_TASK flag as well.
        pActivity.startActivity(Intent.createChooser(intent, "Share using").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Call to Android intent to share data
     *
     * @param pActivity Android Context
     */
    public static void shareIntentFb(Context pActivity) {

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        try {
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.riverapp");
            // This limits the intent to one package. If that app is not installed, startActivity
            // throws and the catch opens the web sharer instead.
            shareIntent.setPackage("com.facebook.katana");
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pActivity.startActivity(shareIntent);
        } catch (Exception ex) {
            // Facebook app not available: fall back to the web sharer
            String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + "https://play.google.com/store/apps/details?id=com.example.riverapp";
            // The fallback is not guarded, so it throws if nothing can handle a VIEW of this URL.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pActivity.startActivity(i);
        }
    }

    /**
     * Call to Android intent to share an image
     *
     * @param pActivity Android Context
     */
    public static void shareImageUsingIntent(Context pActivity, String pSubject, String pMessage, Uri pUri, String pUrl) {
        Intent waIntent = new Intent(android.content.Intent.ACTION_SEND);
        waIntent.putExtra(Intent.EXTRA_TEXT, pMessage);
        waIntent.putExtra(Intent.EXTRA_STREAM, pUri);
        waIntent.setType("image/*");
        waIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        waIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, pSubject);
        waIntent.putExtra(Intent.EXTRA_TEXT, pMessage + pUrl);
        waIntent.setType("image/*");
        waIntent.putExtra(Intent.EXTRA_STREAM, pUri);
        pActivity.startActivity(Intent.createChooser(waIntent, "Compartir credencial utilizando").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Retrieves the device locale information
     *
     * @return JSONObject with locale information
     */
    public static JSONObject getLocaleInformation() {
        JSONObject locale = new JSONObject();

        try {
            // getISO3Language and getISO3Country throw MissingResourceException when no
            // three-letter code exists. Only JSONException is caught here.
            locale.put("default", Locale.getDefault().toString());
            locale.put("language", Locale.getDefault().getLanguage());
            locale.put("iso3_language", Locale.getDefault().getISO3Language());
            locale.put("country", Locale.getDefault().getCountry());
            locale.put("iso3_country", Locale.getDefault().getISO3Country());
            locale.put("display_country", Locale.getDefault().getDisplayCountry());
            locale.put("display_name", Locale.getDefault().getDisplayName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return locale;
    }

    /**
     * Collects OS version fields. "sdk_int" is stored as a number and the rest as strings.
     */
    public static JSONObject getAndroidVersionInformation() {
        JSONObject data = new JSONObject();

        try {
            data.put("codename", Build.VERSION.CODENAME);
            data.put("incremental", Build.VERSION.INCREMENTAL);
            data.put("release", Build.VERSION.RELEASE);
            data.put("sdk_int", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Hides the keyboard
     *
     * @param pActivity Activity context
     * @param pView     Activity View
     */
    public static void hideKeyboard(Context pActivity, View pView) {
        InputMethodManager imm = (InputMethodManager) pActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pView.getWindowToken(), 0);
    }

    /**
     * Gets the weather icon from weather code
     *
     * @param pCode     Weather code
     * @param pActivity Activity context
     * @return Drawable resource id of the weather image
     */
    public static int getWeatherStatusImageFromCode(String pCode, Context pActivity) {
        // getIdentifier returns 0 when no drawable is named "weather_code_" + pCode. For example,
        // pCode "32" looks up weather_code_32.
        int imageId = pActivity.getResources().getIdentifier("weather_code_" + pCode, "drawable", pActivity.getPackageName());

        // Default image
        if (imageId == 0) {
            // If this fallback drawable is also missing, 0 is returned.
            imageId = pActivity.getResources().getIdentifier("weather_code_3200", "drawable", pActivity.getPackageName());
        }

        return imageId;
    }

    /**
     * Gets a String and converts it to a Date.
     *
     * @param pStringDate String that contains the date that you want to convert.
     * @return Date with the string that you inserted.
     */
    public static Date stringToDate(String pStringDate){

        // Expects milliseconds and an RFC 822 zone offset such as +0000. Returns null when the
        // string does not match; a null pStringDate throws.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
        Date date = null;
        try {
            date = dateFormat.parse(pStringDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Gets a Date and converts it to a String.
     *
     * @param pDate Date that will be converted to a string.
     * @return String representation of the date.
     */
    public static String dateToString(Date pDate){
        // 'E' gives the abbreviated day name in the default locale, and hour and minute are not
        // zero-padded.
        SimpleDateFormat dateFormat = new SimpleDateFormat("E dd/MM/yyyy H:m");
        return dateFormat.format(pDate);
    }

    /**
     * Gets a string and converts it to Date and given format.
     *
     * @return String representation of the date.
     */
    public static String customFormatDate(String pDate){
        // An unparseable string yields a null Date; the string is then given back as it is.
        Date date = stringToDate(pDate);
        if (date == null) return pDate;
        return dateToString(date);
    }

    /**
     * Gets a Date and converts it to a String.
     *
     * @param pDate Date that will be converted to a string.
     * @return String representation of the date.
     */
    public static String timeToString(Date pDate){
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        return dateFormat.format(pDate);
    }

    /**
     * Gets a string and converts it to Date and given format.
     *
     * @return String representation of the date.
     */
    public static String customFormatTime(String pDate){
        // The same null case applies here: an unparseable string is given back as it is.
        Date date = stringToDate(pDate);
        if (date == null) return pDate;
        return timeToString(date);
    }

    /**
     * Capitalizes the first letter of each space-separated word and lowercases the rest.
     *
     * @return The converted text.
     */
    public static String toCamelCase(String pText){
        // Consecutive spaces give empty entries. These are kept as extra spaces, so "SAN  juan"
        // becomes "San  Juan" and " san juan" becomes " San Juan". Empty input returns "".
        String[] text = pText.split(" ");
        StringBuilder stringBuilder = new StringBuilder();
        if(text.length > 0){
            if (text[0].length() > 0) {
                stringBuilder.append(Character.toUpperCase(text[0].charAt(0)) + text[0].subSequence(1, text[0].length()).toString().toLowerCase());
            }
            for (int i = 1; i < text.length; i++){
                stringBuilder.append(" ");
                if (text[i].length() > 0) {
                    stringBuilder.append(Character.toUpperCase(text[i].charAt(0)) + text[i].subSequence(1, text[i].length()).toString().toLowerCase());
                }
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Converts an epoch time into a string with format: dd/MM/yyyy HH:mm
     * @param pEpochTime Epoch time
     * @return A string with date format.
     */
    public static CharSequence createDate(double pEpochTime) {
        // Input is in milliseconds. The cast drops the fraction, so 1500.9 becomes 1500.
        return createDate((long) pEpochTime);
    }

    /**
     * Converts an epoch time into a string with format: dd/MM/yyyy HH:mm
     * @param pEpochTime Epoch time
     * @return A string with date format.
     */
    public static CharSequence createDate(long pEpochTime) {
        Calendar calendar = Calendar.getInstance();
        // Expects milliseconds since the epoch. A value in seconds would format as a time in early
        // 1970.
        calendar.setTimeInMillis(pEpochTime);
        Date date = calendar.getTime();
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);
    }
}
