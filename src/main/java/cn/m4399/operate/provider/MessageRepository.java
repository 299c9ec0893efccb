package cn.m4399.operate.provider;

import cn.m4399.operate.JsonModel;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * The current user's messages on the platform: the latest one, whose "id" decides the message red
 * dot and the ball's message prompt, and the message lists, each answered with the "url" of its page.
 */
public class MessageRepository {
    private static final String LATEST_URL = "https://m.gameapi.example/openapiv2/message-latest.html";
    private static final String LIST_URL = "https://m.gameapi.example/openapiv2/message-list.html";

    public void fetch(Callback<JsonModel> callback) {
        request(LATEST_URL).execute(JsonModel.class, callback);
    }

    /**
     * list names which message list to fetch.
     */
    public void fetch(String list, Callback<JsonModel> callback) {
        request(LIST_URL).param("list", list).execute(JsonModel.class, callback);
    }

    private static HttpRequest request(String url) {
        // Every request carries the device id and the current user's state, as they are when the
        // request is made.
        return HttpRequest.create().url(url)
                .param("device", ActivityProvider.getInstance().deviceId())
                .param("state", ActivityProvider.getInstance().currentUser().state);
    }
}
