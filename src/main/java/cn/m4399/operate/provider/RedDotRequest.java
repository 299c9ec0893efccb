package cn.m4399.operate.provider;

import cn.m4399.operate.JsonModel;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * Asks the platform for the current user's latest message, whose "id" decides the message red dot.
 */
public class RedDotRequest {
    private static final String URL = "https://m.gameapi.example/openapiv2/message-latest.html";

    public void request(Callback<JsonModel> callback) {
        HttpRequest.create().url(URL)
                .param("device", ActivityProvider.getInstance().deviceId())
                .param("state", ActivityProvider.getInstance().currentUser().state)
                .execute(JsonModel.class, callback);
    }
}
