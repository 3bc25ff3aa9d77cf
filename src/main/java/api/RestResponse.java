package api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reply of the server, read from its envelope {"code": 0, "message": "...", "data": ...}.
 * Code 0 is success. A body that is no such envelope gives code -1 and an empty object as data.
 */
public class RestResponse {

    private int code;
    private String message;
    private Object data;

    public RestResponse(String body) {
        try {
            JSONObject envelope = new JSONObject(body);
            code = envelope.getInt("code");
            message = envelope.optString("message", "");
            Object value = envelope.opt("data");
            data = (value instanceof JSONObject || value instanceof JSONArray) ? value : new JSONObject();
        } catch (JSONException e) {
            code = -1;
            message = "Respuesta inv\u00e1lida del servidor.";
            data = new JSONObject();
        }
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
