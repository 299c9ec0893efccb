package cn.m4399.operate.support.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The raw answer to a request: its HTTP status and body.
 */
public class HttpResponse {
    /**
     * Package-private so request code can read it directly when building results.
     */
    final int status;
    private final String body;

    HttpResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public String body() {
        return body;
    }

    /**
     * The body as JSON; an empty object when it is not JSON.
     */
    public JSONObject json() {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Only 2xx counts as ok; a 3xx answer does not.
     */
    boolean isOk() {
        return status >= 200 && status < 300;
    }
}
