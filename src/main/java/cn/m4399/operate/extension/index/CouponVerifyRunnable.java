/*
 * Turns the JSON sent by the page's bindPhone call into a CouponVerifyDialog and shows it on the
 * UI thread. CouponVerifyCallback then notifies the coupon iframe.
 */
package cn.m4399.operate.extension.index;

import org.json.JSONArray;
import org.json.JSONObject;

class CouponVerifyRunnable implements Runnable {
    final JSONObject params;
    final UserCenterJsInterface owner;

    CouponVerifyRunnable(UserCenterJsInterface owner, JSONObject data) {
        this.owner = owner;
        params = data;
    }

    @Override
    public void run() {
        String title = params.optString("title");
        // Any JSON object under btn_x sets the flag, even an empty one. A missing key or a
        // non-object value clears it.
        boolean removeWvCloseBtn = params.optJSONObject("btn_x") != null;
        String content = params.optString("content");
        String label = "";
        String url = "";

        // Only the first button and its first url entry are read, and missing parts leave label or
        // url empty. Example: buttons [{name:"Go", url:[{value:"u"}]}] gives label "Go" and url
        // "u"; with no buttons key, both stay "".
        final JSONArray buttons = params.optJSONArray("buttons");
        if (buttons != null) {
            JSONObject buttonConfig = buttons.optJSONObject(0);
            if (buttonConfig != null) {
                label = buttonConfig.optString("name");
                JSONArray openUrl = buttonConfig.optJSONArray("url");
                if (openUrl != null && openUrl.optJSONObject(0) != null) {
                    url = openUrl.optJSONObject(0).optString("value");
                }
            }
        }
        new CouponVerifyDialog(owner.activity, title, content, label, url, removeWvCloseBtn,
                new CouponVerifyCallback(this)).show();
    }
}
