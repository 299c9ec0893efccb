/*
 * Sends the device id and the current user's state to a fixed endpoint and parses the answer as a
 * JsonModel, which succeeds only on code 200. The caller gets that outcome with no data.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * Asks the platform whether the current user has coupons to receive; the result succeeds when one
 * waits.
 */
public class CouponChecker {
    private static final String URL = "https://m.gameapi.example/openapiv2/coupon-check.html";

    public void check(final ResultCallback<Void> callback) {
        ActivityProvider provider = ActivityProvider.getInstance();
        HttpRequest.create().url(URL)
                .param("device", provider.deviceId())
                .param("state", provider.currentUser().state)
                .execute(JsonModel.class, new Callback<JsonModel>() {
                    @Override
                    public void onResult(AlResult<JsonModel> result) {
                        // The JsonModel result is wrapped with null data, so the caller learns the
                        // outcome but never sees the JSON.
                        callback.onResult(new AlResult<Void>(result, null));
                    }
                });
    }
}
