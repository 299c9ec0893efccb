package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * A model that a JSON answer is parsed into.
 */
public interface ResponseModel {
    /**
     * Whether the answer counts as a success, from the HTTP status and the whole body.
     */
    boolean isSuccess(int status, JSONObject json);

    /**
     * Reads the body's "result" object (an empty one when the body has none).
     */
    void parse(JSONObject data);
}
