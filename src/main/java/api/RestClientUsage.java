/*
 * Wraps the server's REST endpoints as asynchronous calls whose results come back only as
 * broadcast intents, never as return values. Each public method builds a RequestParams where the
 * endpoint takes parameters, passes the path to RestClient with an anonymous
 * AsyncHttpResponseHandler, and returns at once. On success the handler decodes the body with
 * responseToString, wraps it in a RestResponse, and broadcasts a per-request OK action carrying
 * code, message and data, plus any fields that call pulls out of the data. On failure it hands off
 * to the five-argument onFailureGeneral, which broadcasts the matching ERROR action, or a
 * session-expired action instead on 401. The Context given to the constructor is used by every
 * request and every broadcast.
 */
package api;

import android.content.Context;
import android.content.Intent;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state: each call builds its own handler, and each handler keeps its own
 * local RestResponse, so several calls can be in flight at once on one instance.
 */
public class RestClientUsage {

    RestResponse response;
    /**
     * Used both to start requests through RestClient and to send every result broadcast, including
     * the ones sent later from the asynchronous callbacks.
     */
    private Context context;

    /**
     * The context is stored as given. Calls made later through this object all share it, including
     * the callbacks that fire after the method that started them has returned.
     */
    public RestClientUsage(Context context) {
        this.context = context;
    }

    /**
     * Lists ports one page at a time with a free-text filter. The answer arrives as RIVER_LIST_OK
     * or RIVER_LIST_ERROR, and the list itself is the data extra as JSON text. Nothing in this
     * class parses that list.
     */
    public void getPorts(int page, String text) {
        RequestParams rp = new RequestParams();
        // Both values go out as query parameters of the GET, so getPorts(2, "par") requests /ports
        // with page=2 and text=par.
        rp.put("page", page);
        rp.put("text", text);
        RestClient.get(context,"/ports", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A null body becomes an empty string here rather than an exception, so
                // RestResponse always receives a non-null string.
                String data = responseToString(responseBody);
                RestResponse response = new RestResponse(data);

                Intent intent = new Intent("com.pririlia.alturadelriousa.RIVER_LIST_OK");

                // In OK broadcasts "code" is the value RestResponse reads from the body, not the
                // HTTP status. Error broadcasts put the HTTP status in that same extra, so
                // receivers must tell the two apart by action name.
                intent.putExtra("code",response.getCode());
                intent.putExtra("message",response.getMessage());
                intent.putExtra("data",response.getData().toString());

                // This broadcast sets no target package, unlike the account sign-up, sign-in and
                // password-reset broadcasts, which call setPackage.
                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                // Status-to-message mapping, the 401 handling and the empty data extra all come
                // from onFailureGeneral. Only the action name differs per request.
                onFailureGeneral(statusCode, headers, responseBody, error, "com.pririlia.alturadelriousa.RIVER_LIST_ERROR");
            }
        });
    }

    /**
     * Fetches one port's detail and flattens the fields it knows into separate extras of
     * RIVER_INFO_OK, so receivers need not parse JSON. The raw data text is sent as well.
     */
    public void getPortInformation(String portCode) {
        RestClient.get(context,"/ports/" + portCode, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = responseToString(responseBody);
                RestResponse response = new RestResponse(data);

                // declare variables (schema)
                JSONObject jsonData;
                // Strings start as null. When the response code is not 0, or parsing stops early,
                // these go out as null extras.
                String portName = null;
                String riverName = null;
                String lastMeasure = null;
                String measuredAt = null;
                String variation = null;
                String status = null;
                String previousMeasure = null;
                String previousMeasuredAt = null;
                String alert = null;
                String evacuation = null;
                String weatherCode = null;
                String weatherHigh = null;
                String weatherLow = null;
                String weatherTemp = null;
                String weatherTempUnit = null;
                // Flags start as false, so a receiver cannot tell a real false from a flag that
                // was never read.
                Boolean outdated = false;
                Boolean sd = false;
                Boolean isNew = false;

                // parse the response
                if (response.getCode() == 0) {
                    // only if the response was successful; fields read before a failure are kept.
                    jsonData = (JSONObject) response.getData();

                    // A single try covers all eighteen reads, and getString and getBoolean throw
                    // when a key is missing. If "variation" is absent, port_name through
                    // measured_at hold values while status through is_new keep their defaults, and
                    // the broadcast is still sent.
                    try {
                        portName = jsonData.getString("port_name");
                        riverName = jsonData.getString("river_name");
                        lastMeasure = jsonData.getString("last_measure");
                        measuredAt = jsonData.getString("measured_at");
                        variation = jsonData.getString("variation");
                        status = jsonData.getString("status");
                        previousMeasure = jsonData.getString("previous_measure");
                        previousMeasuredAt = jsonData.getString("previous_measured_at");
                        alert = jsonData.getString("alert");
                        evacuation = jsonData.getString("evacuation");
                        weatherCode = jsonData.getString("weather_code");
                        weatherHigh = jsonData.getString("weather_high");
                        weatherLow = jsonData.getString("weather_low");
                        weatherTemp = jsonData.getString("weather_temp");
                        weatherTempUnit = jsonData.getString("weather_temp_unit");
                        // These three are read as JSON booleans, unlike the fields above, which
                        // are all read with getString.
                        outdated = jsonData.getBoolean("outdated");
                        sd = jsonData.getBoolean("sd");
                        isNew = jsonData.getBoolean("is_new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                // Sent for any 2xx reply, even when the body's code is non-zero and no fields were
                // parsed. Receivers should check the code extra before trusting the field extras.
                Intent intent = new Intent("com.pririlia.alturadelriousa.RIVER_INFO_OK");

                intent.putExtra("code",response.getCode());
                intent.putExtra("message",response.getMessage());
                intent.putExtra("data",response.getData().toString());

                // Extra keys mirror the JSON key names one for one, so a new field needs a
                // default, a read in the try block and a putExtra with the same key.
                intent.putExtra("port_name",portName);
                intent.putExtra("river_name",riverName);
                intent.putExtra("last_measure",lastMeasure);
                intent.putExtra("measured_at",measuredAt);
                intent.putExtra("variation",variation);
                intent.putExtra("status",status);
                intent.putExtra("previous_measure",previousMeasure);
                intent.putExtra("previous_measured_at",previousMeasuredAt);
                intent.putExtra("alert",alert);
                intent.putExtra("evacuation",evacuation);
                intent.putExtra("weather_code",weatherCode);
                intent.putExtra("weather_high",weatherHigh);
                intent.putExtra("weather_low",weatherLow);
                intent.putExtra("weather_temp",weatherTemp);
                intent.putExtra("weather_temp_unit",weatherTempUnit);
                // The Boolean locals unbox here into boolean extras. They never hold null because
                // they start as false.
                intent.putExtra("outdated",outdated);
                intent.putExtra("sd",sd);
                intent.putExtra("is_new",isNew);

                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                onFailureGeneral(statusCode, headers, responseBody, error, "com.pririlia.alturadelriousa.RIVER_INFO_ERROR");
            }
        });
    }

    // accounts
    public void postUserSignUp(String email, String password) {
        // Creates an account by POSTing email and password to /accounts. The response body is only
        // forwarded, and no token is taken from it.
        RequestParams rp = new RequestParams();
        rp.put("email", email);
        rp.put("password", password);
        RestClient.post(context,"/accounts", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = responseToString(responseBody);
                RestResponse response = new RestResponse(data);

                Intent intent = new Intent("com.pririlia.alturadelriousa.SIGN_UP_OK");

                intent.putExtra("code",response.getCode());
                intent.putExtra("message",response.getMessage());
                intent.putExtra("data",response.getData().toString());
                // The email comes from the method argument captured by the handler, not from the
                // server's reply, so it is present even when the body's code signals an error.
                intent.putExtra("email",email);
                // Limits delivery to receivers inside this app's own package, so the broadcast is
                // not sent to other apps.
                intent.setPackage(context.getPackageName());

                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                // A 401 on sign-up produces SESSION_EXPIRED rather than SIGN_UP_ERROR, because
                // onFailureGeneral returns early for that status.
                onFailureGeneral(statusCode, headers, responseBody, error, "com.pririlia.alturadelriousa.SIGN_UP_ERROR");
            }
        });
    }

    /**
     * Asks the server to start a password reset for the email. Only the generic code, message and
     * data extras are broadcast.
     */
    public void postUserPasswordReset(String email) {
        RequestParams rp = new RequestParams();
        rp.put("email", email);
        RestClient.post(context,"/accounts/password_reset", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = responseToString(responseBody);
                RestResponse response = new RestResponse(data);

                // The password-reset action names carry an INTENT_ prefix that the sign-up and
                // sign-in actions lack. Receivers must register the exact string used here.
                Intent intent = new Intent("com.pririlia.alturadelriousa.INTENT_PASSWORD_RESET_OK");
                intent.putExtra("code",response.getCode());
                intent.putExtra("message",response.getMessage());
                intent.putExtra("data",response.getData().toString());
                // Limited to this app's package, like the other account broadcasts that carry user
                // data.
                intent.setPackage(context.getPackageName());

                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                onFailureGeneral(statusCode, headers, responseBody, error, "com.pririlia.alturadelriousa.INTENT_PASSWORD_RESET_ERROR");
            }
        });
    }

    /**
     * Signs in with email and password and, when the body's code is 0, pulls the session token out
     * of the data.
     */
    public void postUserSignIn(String email, String password) {
        RequestParams rp = new RequestParams();
        rp.put("email", email);
        rp.put("password", password);
        RestClient.post(context,"/accounts/sign_in", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = responseToString(responseBody);
                RestResponse response = new RestResponse(data);

                // declare schema
                JSONObject jsonData;
                // Defaults to an empty string rather than null, so the token extra is "" both on a
                // non-zero code and when the data has no "token" key.
                String token = "";

                // parse response
                if (response.getCode() == 0) {
                    // only if the response was successful
                    jsonData = (JSONObject) response.getData();

                    // A missing token key is only printed. SIGN_IN_OK is still broadcast with an
                    // empty token.
                    try {
                        token = jsonData.getString("token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // This action name is also used by postUserSignInOrSignUp, so one receiver handles
                // both paths.
                Intent intent = new Intent("com.pririlia.alturadelriousa.SIGN_IN_OK");
                intent.putExtra("code",response.getCode());
                intent.putExtra("message",response.getMessage());
                intent.putExtra("data",response.getData().toString());
                intent.putExtra("email",email);
                // The token is only broadcast. Nothing in this class keeps it or adds it to later
                // requests.
                intent.putExtra("token",token);
                intent.setPackage(context.getPackageName());

                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                onFailureGeneral(statusCode, headers, responseBody, error, "com.pririlia.alturadelriousa.SIGN_IN_ERROR");
            }
        });
    }

    /**
     * Single call that signs in or registers depending on the server, and also returns the user's
     * selected port.
     */
    public void postUserSignInOrSignUp(String email, String password) {
        RequestParams rp = new RequestParams();
        rp.put("email", email);
        rp.put("password", password);
        // Posts the same email and password parameters as postUserSignIn, but to the combined
        // endpoint.
        RestClient.post(context,"/accounts/signin_or_signup", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = responseToString(responseBody);
                RestResponse response = new RestResponse(data);

                // declare schema
                JSONObject jsonData;
                String token = "";
                // Same empty-string default as the token. If "token" is missing, the exception
                // skips this read too, and both stay "".
                String selectedPortCode = "";

                // parse response
                if (response.getCode() == 0) {
                    // only if the response was successful
                    jsonData = (JSONObject) response.getData();

                    try {
                        token = jsonData.getString("token");
                        selectedPortCode = jsonData.getString("selected_port_code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Shares SIGN_IN_OK with postUserSignIn. Only this path adds selected_port_code,
                // so receivers that read it get null when the plain sign-in sent the intent.
                Intent intent = new Intent("com.pririlia.alturadelriousa.SIGN_IN_OK");
                intent.putExtra("code",response.getCode());
                intent.putExtra("message",response.getMessage());
                intent.putExtra("data",response.getData().toString());
                intent.putExtra("email",email);
                intent.putExtra("token",token);
                // Always present in this path's broadcast, as "" when the code was non-zero or the
                // key was missing.
                intent.putExtra("selected_port_code",selectedPortCode);
                intent.setPackage(context.getPackageName());

                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                onFailureGeneral(statusCode, headers, responseBody, error, "com.pririlia.alturadelriousa.SIGN_IN_ERROR");
            }
        });
    }

    /**
     * Sends the device's two identifiers to the account with an HTTP PUT. The reply is forwarded
     * without parsing.
     */
    public void putAccountUpdateFirebaseAttributes(String firebaseId, String firebaseCmToken) {
        RequestParams rp = new RequestParams();
        rp.put("firebase_id", firebaseId);
        rp.put("firebase_cm_token", firebaseCmToken);
        // RestClient.put is called with the form parameters built above, as the other write calls
        // in this class do with post.
        RestClient.put(context,"/accounts/update_firebase_attributes", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = responseToString(responseBody);
                RestResponse response = new RestResponse(data);

                // Not restricted with setPackage, unlike the sign-in and sign-up broadcasts.
                Intent intent = new Intent("com.pririlia.alturadelriousa.INTENT_ACCOUNT_UPDATE_FCM_ATTRIBUTES_OK");
                intent.putExtra("code",response.getCode());
                intent.putExtra("message",response.getMessage());
                intent.putExtra("data",response.getData().toString());

                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                onFailureGeneral(statusCode, headers, responseBody, error, "com.pririlia.alturadelriousa.INTENT_ACCOUNT_UPDATE_FCM_ATTRIBUTES_ERROR");
            }
        });
    }

    /**
     * Sends only a refreshed messaging token, without the firebase_id that
     * putAccountUpdateFirebaseAttributes also sends.
     */
    public void putRefreshFirebaseCmToken(String firebaseCmToken) {
        RequestParams rp = new RequestParams();
        rp.put("firebase_cm_token", firebaseCmToken);
        RestClient.put(context,"/accounts/refresh_firebase_cm_token", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = responseToString(responseBody);
                RestResponse response = new RestResponse(data);

                // Uses the same OK and ERROR actions as putAccountUpdateFirebaseAttributes, so a
                // receiver cannot tell from the action which of the two requests finished.
                Intent intent = new Intent("com.pririlia.alturadelriousa.INTENT_ACCOUNT_UPDATE_FCM_ATTRIBUTES_OK");
                intent.putExtra("code",response.getCode());
                intent.putExtra("message",response.getMessage());
                intent.putExtra("data",response.getData().toString());

                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                onFailureGeneral(statusCode, headers, responseBody, error, "com.pririlia.alturadelriousa.INTENT_ACCOUNT_UPDATE_FCM_ATTRIBUTES_ERROR");
            }
        });
    }

    // ports
    public void getFavoritePorts() {
        // Lists the account's favourite ports. The request sends no parameters, and the list comes
        // back as JSON text in the data extra.
        RestClient.get(context,"/favorite_ports", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = responseToString(responseBody);
                RestResponse response = new RestResponse(data);

                Intent intent = new Intent("com.pririlia.alturadelriousa.FAVORITE_PORTS_LIST_OK");
                intent.putExtra("code",response.getCode());
                intent.putExtra("message",response.getMessage());
                intent.putExtra("data",response.getData().toString());

                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                onFailureGeneral(statusCode, headers, responseBody, error, "com.pririlia.alturadelriousa.FAVORITE_PORTS_LIST_ERROR");
            }
        });
    }

    /**
     * Adds a port to favourites. listPosition is never sent to the server.
     */
    public void postFavoritePort(String code, int listPosition) {
        RequestParams rp = new RequestParams();
        // The port is identified by the "code" form parameter. Its removal, by contrast, puts the
        // code in the URL path.
        rp.put("code", code);
        RestClient.post(context,"/favorite_ports", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = responseToString(responseBody);
                RestResponse response = new RestResponse(data);

                Intent intent = new Intent("com.pririlia.alturadelriousa.INTENT_FAVORITE_PORT_ADD_OK");
                intent.putExtra("code",response.getCode());
                intent.putExtra("message",response.getMessage());
                intent.putExtra("data",response.getData().toString());
                // The caller's listPosition is echoed back unchanged, which lets the receiver
                // match this result to the list row that started it. It is not added to error
                // broadcasts.
                intent.putExtra("list_position", listPosition);

                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                onFailureGeneral(statusCode, headers, responseBody, error, "com.pririlia.alturadelriousa.INTENT_FAVORITE_PORT_ADD_ERROR");
            }
        });
    }

    /**
     * Removes a favourite by sending DELETE to /favorite_ports/ followed by the code. It also
     * echoes listPosition on success only.
     */
    public void deleteFavoritePort(String code, int listPosition) {
        // The code is joined into the path as given, so a code "AB1" produces /favorite_ports/AB1.
        RestClient.delete(context,"/favorite_ports/" + code, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = responseToString(responseBody);
                RestResponse response = new RestResponse(data);

                Intent intent = new Intent("com.pririlia.alturadelriousa.INTENT_FAVORITE_PORT_REMOVE_OK");
                intent.putExtra("code",response.getCode());
                intent.putExtra("message",response.getMessage());
                intent.putExtra("data",response.getData().toString());
                // As with adding, the error path goes through onFailureGeneral, which has no
                // listPosition, so receivers of the ERROR action do not get the row back.
                intent.putExtra("list_position", listPosition);

                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                onFailureGeneral(statusCode, headers, responseBody, error, "com.pririlia.alturadelriousa.INTENT_FAVORITE_PORT_REMOVE_ERROR");
            }
        });
    }

    /**
     * Fetches the ports that the server currently flags with an alert. The list is forwarded as
     * JSON text in the data extra without parsing.
     */
    public void getPortsWithAlert() {
        RestClient.get(context,"/ports/alert", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = responseToString(responseBody);
                RestResponse response = new RestResponse(data);

                Intent intent = new Intent("com.pririlia.alturadelriousa.INTENT_ALERT_PORTS_LIST_OK");
                intent.putExtra("code",response.getCode());
                intent.putExtra("message",response.getMessage());
                intent.putExtra("data",response.getData().toString());

                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                onFailureGeneral(statusCode, headers, responseBody, error, "com.pririlia.alturadelriousa.INTENT_ALERT_PORTS_LIST_ERROR");
            }
        });
    }

    /**
     * Fetches weather alerts and forwards the raw data as JSON text. Nothing here reads individual
     * fields.
     */
    public void getWeatherAlerts() {
        RestClient.get(context,"/weather/weather_alerts", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = responseToString(responseBody);
                RestResponse response = new RestResponse(data);

                Intent intent = new Intent("com.pririlia.alturadelriousa.INTENT_WEATHER_ALERTS_OK");
                intent.putExtra("code",response.getCode());
                intent.putExtra("message",response.getMessage());
                intent.putExtra("data",response.getData().toString());

                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                onFailureGeneral(statusCode, headers, responseBody, error, "com.pririlia.alturadelriousa.INTENT_WEATHER_ALERTS_ERROR");
            }
        });
    }

    /**
     * Fetches weather for one port, with the port code as the middle path segment.
     */
    public void getPortWeatherInformation(String portCode) {
        // A code "AB1" gives /ports/AB1/weather. The request sends no query parameters.
        RestClient.get(context,"/ports/" + portCode + "/weather", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = responseToString(responseBody);
                RestResponse response = new RestResponse(data);

                Intent intent = new Intent("com.pririlia.alturadelriousa.INTENT_PORT_WEATHER_OK");
                intent.putExtra("code",response.getCode());
                intent.putExtra("message",response.getMessage());
                intent.putExtra("data",response.getData().toString());

                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                onFailureGeneral(statusCode, headers, responseBody, error, "com.pririlia.alturadelriousa.INTENT_PORT_WEATHER_ERROR");
            }
        });
    }

    // notification topics
    public void getNotificationTopics() {
        // Lists the notification topics the server offers, forwarded as JSON text.
        RestClient.get(context,"/notifications/available_topics", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = responseToString(responseBody);
                RestResponse response = new RestResponse(data);

                Intent intent = new Intent("com.pririlia.alturadelriousa.INTENT_NOTIFICATION_TOPICS_OK");
                intent.putExtra("code",response.getCode());
                intent.putExtra("message",response.getMessage());
                intent.putExtra("data",response.getData().toString());

                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                onFailureGeneral(statusCode, headers, responseBody, error, "com.pririlia.alturadelriousa.INTENT_NOTIFICATION_TOPICS_ERROR");
            }
        });
    }

    // port notification settings
    public void getPortNotificationSettings() {
        // Reads the account's port notification settings. No parameters are sent, so the port
        // involved is decided on the server side.
        RestClient.get(context,"/accounts/port_notification_settings", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = responseToString(responseBody);
                RestResponse response = new RestResponse(data);

                // The action name is spelled NOTIFICAITON. Receivers must register this exact
                // spelling or they will never match it.
                Intent intent = new Intent("com.pririlia.alturadelriousa.INTENT_PORT_NOTIFICAITON_SETTINGS_OK");
                intent.putExtra("code",response.getCode());
                intent.putExtra("message",response.getMessage());
                intent.putExtra("data",response.getData().toString());

                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                onFailureGeneral(statusCode, headers, responseBody, error, "com.pririlia.alturadelriousa.INTENT_PORT_NOTIFICAITON_SETTINGS_ERROR");
            }
        });
    }

    // port notification settings
    public void putPortNotificationSettings(float notificationMeasure, boolean notificationAllowed) {
        // Updates the account's notification threshold and on/off switch in one PUT.
        RequestParams rp = new RequestParams();
        // The float and the boolean are sent as form values of the PUT.
        rp.put("notification_measure", notificationMeasure);
        rp.put("notification_allowed", notificationAllowed);
        // The update goes to a different path from the GET above, which reads
        // /accounts/port_notification_settings.
        RestClient.put(context,"/accounts/update_port_notification_settings", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = responseToString(responseBody);
                RestResponse response = new RestResponse(data);

                // Uses the same NOTIFICAITON spelling as the read call, with an UPDATE_ prefix.
                Intent intent = new Intent("com.pririlia.alturadelriousa.INTENT_UPDATE_PORT_NOTIFICAITON_SETTINGS_OK");
                intent.putExtra("code",response.getCode());
                intent.putExtra("message",response.getMessage());
                intent.putExtra("data",response.getData().toString());

                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                onFailureGeneral(statusCode, headers, responseBody, error, "com.pririlia.alturadelriousa.INTENT_UPDATE_PORT_NOTIFICAITON_SETTINGS_ERROR");
            }
        });
    }

    /**
     * Fetches contact details for one port from /ports/<code>/contact_info. The reply is forwarded
     * without parsing.
     */
    public void getPortContactInformation(String portCode) {
        // The port code is joined into the path as given, the same way the weather call builds its
        // path.
        RestClient.get(context,"/ports/" + portCode + "/contact_info", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = responseToString(responseBody);
                RestResponse response = new RestResponse(data);

                Intent intent = new Intent("com.pririlia.alturadelriousa.INTENT_PORT_CONTACT_INFO_OK");
                intent.putExtra("code",response.getCode());
                intent.putExtra("message",response.getMessage());
                intent.putExtra("data",response.getData().toString());

                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                onFailureGeneral(statusCode, headers, responseBody, error, "com.pririlia.alturadelriousa.INTENT_PORT_CONTACT_INFO_ERROR");
            }
        });
    }

    // Private Helpers

    private void onFailureGeneral(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error, String intentName) {
        // Shared failure path for every request: it turns the HTTP status into a user-facing
        // Spanish message and broadcasts it under the caller's error action. headers and error are
        // accepted but not read.
        String message;

        // Status 0 means no HTTP response was received, as async-http-client reports when the
        // connection itself fails, so a connectivity message is used.
        if (statusCode == 0) {
            message = "No se ha podido conectar al servidor, verifique su conexi\u00f3n a internet.";
        } else if (statusCode == 401) {
            // On 401 only this global session-expired broadcast is sent, and the request's own
            // ERROR action never fires. Anything waiting on a specific error action must also
            // listen for SESSION_EXPIRED.
            context.sendBroadcast(new Intent("com.pririlia.alturadelriousa.SESSION_EXPIRED"));
            // Returning here skips the common broadcast below, so exactly one intent goes out per
            // failure.
            return;
        } else if (statusCode == 404) {
            // 404 gets a fixed message asking the user to check they run the latest app version,
            // instead of showing the server body.
            message = "Ups!, parece que algo no est\u00e1" +
                    " funcionando como deber\u00eda, por favor verifica si est\u00e1s" +
                    " utilizando la \u00faltima versi\u00f3n de la aplicaci\u00f3n.";
        } else if (statusCode == 503) {
            // 503, 511 and 500 each map to a fixed message, and the server's body is ignored for
            // them.
            message = "El servicio no est\u00e1 disponible en este momento," +
                    " por favor int\u00e9ntelo de nuevo m\u00e1s tarde.";
        } else if (statusCode == 511) {
            message = "Se necesita autenticaci\u00f3n.";
        } else if (statusCode == 500) {
            message = "Ups!, error interno en el servidor, disculpe" +
              " las molestias, estamos trabajando para solucionarlo.";
        } else {
          // Any other status shows the code and raw body. A 422 with body {"e":1} gives "422 -
          // {"e":1}", and a null body gives "422 - ".
          message = statusCode + " - " + responseToString(responseBody);
        }

        // The action is supplied by the caller, so one method serves every request type in the
        // class.
        Intent intent = new Intent(intentName);
        // Here "code" is the HTTP status, or 0 when nothing was received, unlike OK broadcasts,
        // where it comes from the body.
        intent.putExtra("code", statusCode);
        intent.putExtra("message", message);
        // Data is always an empty string on failure, never null, so receivers can read it without
        // a null check.
        intent.putExtra("data", "");

        context.sendBroadcast(intent);
    }

    // Auxiliar methods
    private void onFailureGeneral(int statusCode, Header[] headers, Throwable error, String intentName) {

        // Simpler failure broadcast: it sends no fixed messages, no session-expired handling and
        // no body text.
        Intent intent = new Intent(intentName);
        intent.putExtra("code", statusCode);
        // The message is just the status written as text, so a 404 becomes "404".
        intent.putExtra("message",statusCode + "");
        intent.putExtra("data","");

        context.sendBroadcast(intent);
    }

    /**
     * Decodes response bytes as UTF-8, turning null into "" so that callers never pass null on to
     * RestResponse or into a message.
     */
    private String responseToString(byte[] response) {

        String strResponse;

        // A null body occurs with some failures and empty replies. Returning early avoids the
        // NullPointerException that new String(null, ...) would throw.
        if (response == null) {
            return "";
        }

        try {
            // Decoding uses UTF-8 only, regardless of any charset in the response headers. Invalid
            // byte sequences are replaced rather than thrown.
            strResponse = new String(response, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this fallback to "" should not
            // be reached in practice.
            strResponse = "";
        }

        return strResponse;
    }
}
