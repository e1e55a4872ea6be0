/*
 * Holds one HTTP answer. The status and raw bytes are fixed at construction, while a parsed JSON
 * object or array is attached later through setters and stays null until then.
 */
package cc.selvozo.linkaccount.http;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One answer of HttpRequester: its status, the body as JSON or, for image requests, as bytes.
 */
public class HttpResponse {
    private final int statusCode;
    private final byte[] payload;
    private JSONObject jsonObject;
    private JSONArray jsonArray;

    public HttpResponse(String tag, int statusCode) {
        this(tag, statusCode, null);
    }

    public HttpResponse(String tag, int statusCode, byte[] payload) {
        this.statusCode = statusCode;
        // payload is null for responses built with the two-argument constructor.
        this.payload = payload;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getPayload() {
        return payload;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    public void setJsonArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }
}
