/*
 * Stand-in for the app's REST server (RestClient: the host of server_development, prefix
 * /api/v4/clients), which can't be had here. It answers every call of RestClientUsage with the
 * envelope {"code", "message", "data"}, reads its ports, topics and weather alerts from
 * stubs/server/ports.json and keeps accounts, tokens, favourites and settings in memory.
 * It runs in the JVM of the tests and of the start example (com.sun.net.httpserver, org.json).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    private static final String PREFIX = "/api/v4/clients";
    private static final int ROWS_PER_PAGE = 30;
    private static StubServer running;

    private final Map<String, JSONObject> ports = new LinkedHashMap<>();
    private final JSONArray topics;
    private final JSONArray weatherAlerts;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Set<String> passwordResets = new LinkedHashSet<>();
    private InetSocketAddress address;
    private HttpServer http;

    static class Account {
        String password;
        Set<String> tokens = new LinkedHashSet<>();
        Set<String> favorites = new LinkedHashSet<>();
        String firebaseId = "";
        String firebaseCmToken = "";
        BigDecimal notificationMeasure = BigDecimal.ZERO;
        boolean notificationAllowed = false;
    }

    static class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private StubServer(String dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        JSONArray list = data.getJSONArray("ports");
        for (int i = 0; i < list.length(); i++) {
            ports.put(list.getJSONObject(i).getString("code"), list.getJSONObject(i));
        }
        topics = data.getJSONArray("topics");
        weatherAlerts = data.getJSONArray("weather_alerts");
    }

    /**
     * Starts the server, one per JVM, on the host and port of baseUrl (the app's
     * server_development); after stop() it listens again with the data it kept.
     */
    public static synchronized StubServer start(String baseUrl) throws IOException, JSONException {
        if (running == null) {
            URI uri = URI.create(baseUrl);
            running = new StubServer("stubs/server/ports.json");
            running.address = new InetSocketAddress(uri.getHost(), uri.getPort());
        }
        if (running.http == null) {
            running.http = HttpServer.create(running.address, 0);
            running.http.createContext("/", running::handle);
            running.http.start();
        }
        return running;
    }

    /** Stops listening, so that the app finds no server. */
    public static synchronized void stop() {
        if (running != null && running.http != null) {
            running.http.stop(0);
            running.http = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith(PREFIX)) {
                reply = new Reply(404, "");
            } else {
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                synchronized (this) {
                    reply = route(exchange.getRequestMethod(), path.substring(PREFIX.length()), params,
                            user(exchange.getRequestHeaders().getFirst("X-User-Email"),
                                    exchange.getRequestHeaders().getFirst("X-User-Token")));
                }
            }
        } catch (JSONException | RuntimeException e) {
            reply = new Reply(500, "");
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private Reply route(String method, String path, Map<String, String> params, Account user) throws JSONException {
        String[] parts = path.substring(1).split("/");
        String route = method + " " + path;

        switch (route) {
            case "POST /accounts":
                return signUp(params.get("email"), params.get("password"));
            case "POST /accounts/sign_in":
                return signIn(params.get("email"), params.get("password"));
            case "POST /accounts/signin_or_signup":
                return signInOrSignUp(params.get("email"), params.get("password"));
            case "POST /accounts/password_reset":
                if (accounts.containsKey(params.get("email"))) {
                    passwordResets.add(params.get("email"));
                }
                return ok("Si el email existe le enviaremos las instrucciones.", new JSONObject());
            case "GET /ports":
                return portsPage(params, user);
            case "GET /ports/alert":
                return portsInAlert();
            case "GET /notifications/available_topics":
                return ok("Temas disponibles", topics);
            case "GET /weather/weather_alerts":
                return ok("Alertas meteorol\u00f3gicas", weatherAlerts);
            default:
                break;
        }

        if (parts[0].equals("ports") && parts.length >= 2 && method.equals("GET")) {
            JSONObject port = ports.get(parts[1]);
            if (port == null) {
                return new Reply(404, "");
            } else if (parts.length == 2) {
                return ok("Informaci\u00f3n del puerto", portInformation(port));
            } else if (parts.length == 3 && parts[2].equals("weather")) {
                return ok("Clima del puerto", port.has("weather") ? port.getJSONObject("weather") : new JSONObject());
            } else if (parts.length == 3 && parts[2].equals("contact_info")) {
                return port.has("contact_info") ? ok("Contacto del puerto", port.getJSONObject("contact_info"))
                        : refuse("Este puerto no tiene informaci\u00f3n de contacto.");
            }
            return new Reply(404, "");
        }

        boolean userCall = parts[0].equals("favorite_ports") || route.startsWith("PUT /accounts/")
                || route.equals("GET /accounts/port_notification_settings");
        if (!userCall) {
            return new Reply(404, "");
        }
        if (user == null) {
            return new Reply(401, "");
        }

        switch (route) {
            case "PUT /accounts/update_firebase_attributes":
                user.firebaseId = params.getOrDefault("firebase_id", "");
                user.firebaseCmToken = params.getOrDefault("firebase_cm_token", "");
                return ok("Datos de Firebase actualizados", new JSONObject().put("firebase_id", user.firebaseId));
            case "PUT /accounts/refresh_firebase_cm_token":
                user.firebaseCmToken = params.getOrDefault("firebase_cm_token", "");
                return ok("Token actualizado", new JSONObject().put("firebase_cm_token", user.firebaseCmToken));
            case "GET /accounts/port_notification_settings":
                return ok("Configuraci\u00f3n de notificaciones", notificationSettings(user));
            case "PUT /accounts/update_port_notification_settings":
                try {
                    user.notificationMeasure = new BigDecimal(params.get("notification_measure"));
                } catch (NumberFormatException | NullPointerException e) {
                    return refuse("La medida de notificaci\u00f3n no es v\u00e1lida.");
                }
                user.notificationAllowed = Boolean.parseBoolean(params.get("notification_allowed"));
                return ok("Configuraci\u00f3n guardada", notificationSettings(user));
            case "GET /favorite_ports":
                JSONArray favorites = new JSONArray();
                for (String code : user.favorites) {
                    favorites.put(favoriteRow(ports.get(code)));
                }
                return ok("Puertos favoritos", favorites);
            case "POST /favorite_ports":
                if (!ports.containsKey(params.get("code"))) {
                    return refuse("El puerto no existe.");
                }
                user.favorites.add(params.get("code"));
                return ok("Puerto agregado a favoritos", new JSONObject().put("code", params.get("code")));
            default:
                if (method.equals("DELETE") && parts.length == 2) {
                    if (!user.favorites.remove(parts[1])) {
                        return refuse("El puerto no est\u00e1 en sus favoritos.");
                    }
                    return ok("Puerto quitado de favoritos", new JSONObject().put("code", parts[1]));
                }
                return new Reply(404, "");
        }
    }

    // accounts

    private Reply signUp(String email, String password) throws JSONException {
        if (isEmpty(email) || isEmpty(password)) {
            return refuse("El email y la contrase\u00f1a son obligatorios.");
        }
        if (accounts.containsKey(email)) {
            return refuse("El email ya est\u00e1 registrado.");
        }
        Account account = new Account();
        account.password = password;
        accounts.put(email, account);
        return ok("Cuenta creada", new JSONObject().put("email", email));
    }

    private Reply signIn(String email, String password) throws JSONException {
        String token = newToken(email, password);
        if (token == null) {
            return refuse("Email o contrase\u00f1a incorrectos.");
        }
        return ok("Sesi\u00f3n iniciada", new JSONObject().put("token", token));
    }

    private Reply signInOrSignUp(String email, String password) throws JSONException {
        if (!accounts.containsKey(email)) {
            Reply signUp = signUp(email, password);
            if (!accounts.containsKey(email)) {
                return signUp;
            }
        }
        String token = newToken(email, password);
        if (token == null) {
            return refuse("Email o contrase\u00f1a incorrectos.");
        }
        Set<String> favorites = accounts.get(email).favorites;
        return ok("Sesi\u00f3n iniciada", new JSONObject().put("token", token)
                .put("selected_port_code", favorites.isEmpty() ? "" : favorites.iterator().next()));
    }

    /** A new token for the account when the password is right, else null. */
    private String newToken(String email, String password) {
        Account account = accounts.get(email);
        if (account == null || !account.password.equals(password)) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        account.tokens.add(token);
        return token;
    }

    private Account user(String email, String token) {
        Account account = email == null ? null : accounts.get(email);
        return account != null && account.tokens.contains(token) ? account : null;
    }

    private JSONObject notificationSettings(Account user) throws JSONException {
        return new JSONObject()
                .put("notification_measure", user.notificationMeasure.doubleValue())
                .put("notification_allowed", user.notificationAllowed);
    }

    // ports

    private Reply portsPage(Map<String, String> params, Account user) throws JSONException {
        int page = Integer.parseInt(params.getOrDefault("page", "0"));
        String text = params.getOrDefault("text", "").toLowerCase(Locale.ROOT);
        JSONArray rows = new JSONArray();
        int index = 0;
        for (JSONObject port : ports.values()) {
            if (!port.getString("port_name").toLowerCase(Locale.ROOT).contains(text)
                    && !port.getString("river_name").toLowerCase(Locale.ROOT).contains(text)) {
                continue;
            }
            if (index++ / ROWS_PER_PAGE != page) {
                continue;
            }
            rows.put(new JSONObject()
                    .put("code", port.getString("code"))
                    .put("port_name", port.getString("port_name"))
                    .put("river_name", port.getString("river_name"))
                    .put("favorite", user != null && user.favorites.contains(port.getString("code")) ? "1" : "0")
                    .put("is_new", port.getBoolean("is_new"))
                    .put("quality", port.getBoolean("sd") ? "sd" : port.getBoolean("outdated") ? "outdated" : "ok"));
        }
        return ok("Puertos", rows);
    }

    private Reply portsInAlert() throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject port : ports.values()) {
            if (reached(port, "alert")) {
                JSONObject row = new JSONObject();
                for (String field : new String[]{"code", "port_name", "river_name", "last_measure", "measured_at"}) {
                    row.put(field, port.getString(field));
                }
                rows.put(row.put("variation", variation(port)).put("status", status(port)));
            }
        }
        return ok("Puertos en alerta", rows);
    }

    /** Whether the last measure is at or over the level (a level of 0 is none). */
    private static boolean reached(JSONObject port, String level) throws JSONException {
        BigDecimal value = new BigDecimal(port.getString(level));
        return value.signum() > 0 && new BigDecimal(port.getString("last_measure")).compareTo(value) >= 0;
    }

    private static String variation(JSONObject port) throws JSONException {
        return new BigDecimal(port.getString("last_measure")).subtract(new BigDecimal(port.getString("previous_measure"))).toPlainString();
    }

    private static String status(JSONObject port) throws JSONException {
        if (port.getBoolean("sd") || port.getBoolean("outdated")) {
            return "obs_not_current";
        } else if (new BigDecimal(port.getString("alert")).signum() <= 0) {
            return "not_defined";
        } else if (reached(port, "evacuation")) {
            return "major";
        } else if (reached(port, "alert")) {
            return "moderate";
        }
        return "no_flooding";
    }

    private JSONObject portInformation(JSONObject port) throws JSONException {
        JSONObject info = favoriteRow(port);
        info.put("previous_measured_at", port.getString("previous_measured_at"));
        JSONObject weather = port.optJSONObject("weather");
        if (weather != null) {
            JSONObject today = weather.getJSONArray("forecasts").getJSONObject(0);
            info.put("weather_high", today.getString("high"))
                    .put("weather_low", today.getString("low"))
                    .put("weather_temp", weather.getJSONObject("condition").getString("temp"))
                    .put("weather_temp_unit", weather.getJSONObject("units").getString("temperature"));
        } else {
            info.put("weather_high", "-").put("weather_low", "-").put("weather_temp", "-").put("weather_temp_unit", "C");
        }
        return info.put("outdated", port.getBoolean("outdated"))
                .put("sd", port.getBoolean("sd"))
                .put("is_new", port.getBoolean("is_new"));
    }

    private JSONObject favoriteRow(JSONObject port) throws JSONException {
        JSONObject row = new JSONObject();
        for (String field : new String[]{"code", "port_name", "river_name", "last_measure", "measured_at", "previous_measure", "alert", "evacuation"}) {
            row.put(field, port.getString(field));
        }
        JSONObject weather = port.optJSONObject("weather");
        return row.put("variation", variation(port))
                .put("status", status(port))
                .put("weather_code", weather != null ? weather.getJSONObject("condition").getString("code") : "3200");
    }

    // replies and requests

    private static Reply ok(String message, Object data) throws JSONException {
        return new Reply(200, new JSONObject().put("code", 0).put("message", message).put("data", data).toString());
    }

    private static Reply refuse(String message) throws JSONException {
        return new Reply(200, new JSONObject().put("code", 1).put("message", message).put("data", new JSONObject()).toString());
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
