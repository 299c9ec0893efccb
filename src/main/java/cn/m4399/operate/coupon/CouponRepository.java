package cn.m4399.operate.coupon;

import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.HttpResponse;

import org.json.JSONObject;

/**
 * The current user's coupon state on the platform: its answer's code is 200 while a coupon waits
 * for the player to play on, and its "delay" is the seconds left until it can be received.
 */
public class CouponRepository {
    private static final String URL = "https://m.gameapi.example/openapiv2/coupon-state.html";
    private int delaySeconds;

    public void fetch(final ResultCallback<HttpResponse> callback) {
        ActivityProvider provider = ActivityProvider.getInstance();
        HttpRequest.create().url(URL)
                .param("device", provider.deviceId())
                .param("state", provider.currentUser().state)
                .send(new Callback<HttpResponse>() {
                    @Override
                    public void onResult(AlResult<HttpResponse> result) {
                        // A failed request, or an answer without "result", gives a delay of zero.
                        JSONObject state = result.data() == null ? null : result.data().json().optJSONObject("result");
                        delaySeconds = state == null ? 0 : state.optInt("delay");
                        // The delay is stored before the callback runs, so getDelaySeconds()
                        // inside it reads this answer's value.
                        callback.onResult(result);
                    }
                });
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }
}
