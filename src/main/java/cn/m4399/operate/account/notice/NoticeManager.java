package cn.m4399.operate.account.notice;

import cn.m4399.operate.JsonModel;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * The platform's notice for the logged-in user, fetched after each login and for the float ball.
 */
public class NoticeManager {
    private static final String NOTICE_URL = "https://m.gameapi.example/openapiv2/notice-index.html";
    private static final NoticeManager INSTANCE = new NoticeManager();

    public static NoticeManager getInstance() {
        return INSTANCE;
    }

    /**
     * The answer is dropped; only the fetch itself matters here.
     */
    public void refresh() {
        refresh(null);
    }

    /**
     * Fetches it again, and hands the answer on when a callback is given.
     */
    public void refresh(final Callback<JsonModel> then) {
        // The request sends the current user's state, so it belongs after a login.
        ActivityProvider provider = ActivityProvider.getInstance();
        HttpRequest.create()
                .url(NOTICE_URL)
                .param("device", provider.deviceId())
                .param("state", provider.currentUser().state)
                .execute(JsonModel.class, new Callback<JsonModel>() {
                    @Override
                    public void onResult(AlResult<JsonModel> result) {
                        // Without a callback the answer is fetched and dropped.
                        if (then != null) {
                            then.onResult(result);
                        }
                    }
                });
    }
}
