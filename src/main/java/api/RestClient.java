/*
 * Sends HTTP requests to the server's client API through a static AsyncHttpClient, and turns
 * response text into JSON values. Each public request method first rebuilds the client from the
 * given context, so the token, email and package-name headers carry current values. It then joins
 * the relative path to the host chosen by the server_mode string resource. The constructor does
 * the same setup and also stores the context in a static field, while stringDataToObject stands
 * apart and parses a body that may be an object or an array.
 */
package api;

import android.content.Context;

import com.pririlia.alturadelriousa.PublicValues;
import com.pririlia.alturadelriousa.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.conn.ConnectionPoolTimeoutException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
    /**
     * Replaced by a new instance on every request, so settings made on one instance do not carry
     * over to the next request.
     */
    private static AsyncHttpClient client;
    private static Context context;
    /**
     * Placed between host and relative path: for a relative "/ports" the URL is host +
     * "/api/v4/clients/ports", so callers pass paths that start with a slash.
     */
    private static final String URL_PREFIX = "/api/v4/clients";

    public RestClient( Context context ){
        initializeAsyncHttpClient(context);
        RestClient.context = context;
    }

    public static void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        initializeAsyncHttpClient(context);
        client.get(getAbsoluteUrl(url, context), params, responseHandler);
    }

    public static void get(Context context, String url, FileAsyncHttpResponseHandler responseHandler) {
        initializeAsyncHttpClient(context);
        client.get(getAbsoluteUrl(url, context), responseHandler);
    }

    public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        initializeAsyncHttpClient(context);
        client.post(getAbsoluteUrl(url, context), params, responseHandler);
    }

    public static void put(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        initializeAsyncHttpClient(context);
        client.put(getAbsoluteUrl(url, context), params, responseHandler);
    }

    public static void delete(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        initializeAsyncHttpClient(context);
        client.delete(getAbsoluteUrl(url, context), params, responseHandler);
    }

    /**
     * With this, we'll be able to set the right host depending our environment
     */
    public static String getHostFromEnvironment( Context context ){

        String serverMode = context.getString(R.string.server_mode);
        // Only the exact value "development" selects the development host; any other value,
        // including a misspelling, falls through to production.
        if( serverMode.equals("development") ){
            return context.getString(R.string.server_development);
        }else {
            return context.getString(R.string.server_production);
        }
    }

    private static String getAbsoluteUrl(String relativeUrl, Context context) {
        return getHostFromEnvironment(context) + URL_PREFIX + relativeUrl;
    }

    private static void initializeAsyncHttpClient(Context context) {

        // The library keeps these retry rules statically, so they apply to every client instance:
        // I/O and timeout failures may be retried, while an unknown host or an exhausted
        // connection pool fails at once.
        AsyncHttpClient.allowRetryExceptionClass( IOException.class );
        AsyncHttpClient.allowRetryExceptionClass( SocketTimeoutException.class );
        AsyncHttpClient.allowRetryExceptionClass( ConnectTimeoutException.class );
        AsyncHttpClient.blockRetryExceptionClass( UnknownHostException.class );
        AsyncHttpClient.blockRetryExceptionClass( ConnectionPoolTimeoutException.class );

        client = new AsyncHttpClient();
        client.setTimeout(15000);
        // Allows at most one retry after a retryable failure, with a 15000 ms pause before it.
        client.setMaxRetriesAndTimeout(1, 15000);

        // Throws ClassCastException unless the context is the application object, which is a
        // PublicValues; this is why callers pass getApplicationContext().
        PublicValues applicationValues = (PublicValues) context;

        String token = applicationValues.getToken();
        String email = applicationValues.getEmail();

        // Missing values become empty strings, so both user headers are sent on every request,
        // possibly empty.
        token = (token!=null) ? token : "";
        email = (email!=null) ? email : "";

        if( email != null ){
            client.addHeader("X-User-Token", token );
            client.addHeader("X-User-Email", email);
        }

        client.addHeader("Package-Name", context.getPackageName());

    }


    /**
     * Tries an object first, then an array; text that is neither yields an empty JSONObject after
     * the stack trace is printed. For example "[1,2]" fails as an object and comes back as a
     * two-element JSONArray.
     */
    public static Object stringDataToObject(String data){

        Object anObject;

        try {
            anObject = new JSONObject(data);
        } catch (JSONException e) {
            try {
                anObject = new JSONArray(data);
            } catch (JSONException e1) {
                e1.printStackTrace();
                anObject = new JSONObject();
            }
        }

        return anObject;
    }

}
