package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * A model that only keeps the JSON it was given; it succeeds on code 200.
 */
public class JsonModel implements ResponseModel {
    /**
     * Empty until parse, so json() is never null before an answer.
     */
    private JSONObject json = new JSONObject();

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return new JsonChecker().expect(HttpURLConnection.HTTP_OK, "code").check(json);
    }

    @Override
    public void parse(JSONObject data) {
        // Keeps the given object itself, so later changes to it show through json().
        json = data;
    }

    public JSONObject json() {
        return json;
    }
}
