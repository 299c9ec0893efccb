/*
 * Builds the oauth requests used by the login flow and probes login page URLs. requestWithUser
 * re-authenticates a known user by its state and saved login type. requestOauth asks for a login
 * model, reporting failures other than network errors to ErrorReport before passing the result on
 * unchanged. validateUrls probes the main URL through checkUrl and leaves the backup attempt to
 * UrlFallbackCallback.
 */
package cn.m4399.operate.account;

import android.os.Build;

import cn.m4399.operate.JsonModel;
import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.RouteKeys;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;
import java.util.Map;

class OauthRequest {
    private static final String OAUTH_URL =
            "https://m.gameapi.example/openapiv2/oauth.html";

    void requestWithUser(UserModel user, Callback<OauthModel> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", ActivityProvider.getInstance().deviceId());
        params.put("state", user.state);
        // source falls back to the default login type when none has been saved.
        params.put("source",
                Prefs.getString(
                        "key_login_type",
                        "4399"));

        HttpRequest
                .create()
                .url(OAUTH_URL)
                .params(params)
                .execute(OauthModel.class, callback);
    }

    void requestOauth(boolean useState, final Callback<OauthModel> callback) {
        Map<String, String> params = new HashMap<>();
        ActivityProvider provider = ActivityProvider.getInstance();
        params.put("device", provider.deviceId());
        // Every model request carries the saved username list.
        params.put("usernames", UsernameHistory.list());
        // startLogin passes true and then checks userValid on the reply; switchAccount passes
        // false, so no state is sent.
        if (useState) {
            params.put("state", provider.currentUser().state);
        }
        params.put("top_bar", "1");

        HttpRequest
                .create()
                .url(OAUTH_URL)
                .params(params)
                .execute(OauthModel.class,
                        new Callback<OauthModel>() {
                            @Override
                            public void onResult(AlResult<OauthModel> result) {
                                // Network errors are not reported; other failures are reported
                                // with the sent parameters, and the caller gets the same result in
                                // both cases.
                                if (!result.success() && !result.isNetworkError()) {
                                    new ErrorReport().tag(RouteKeys.LOGIN_WEB_REQUEST_URL)
                                            .code(result.code())
                                            .message(result.message())
                                            .params(params)
                                            .send();
                                }
                                callback.onResult(result);
                            }
                        });
    }

    void validateUrls(final String mainUrl, final String backupUrl, final Callback<String> callback) {
        checkUrl(RouteKeys.LOGIN_WEB_VALIDATE_MAIN, mainUrl,
                new UrlFallbackCallback(this, callback, mainUrl, backupUrl));
    }

    /**
     * Reduces the probe to a plain OK or BAD; the original code and message go only to the error
     * report, tagged with the route key and URL.
     */
    void checkUrl(final String tag, final String url, final Callback<Void> callback) {
        // On KitKat (API 19) and below no probe is made and the URL counts as good, so the main
        // URL is always the one chosen there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            HttpRequest
                    .newProbe()
                    .url(url).execute(JsonModel.class,
                    new Callback<JsonModel>() {
                        @Override
                        public void onResult(AlResult<JsonModel> result) {
                            if (result.success()) {
                                callback.onResult(AlResult.OK);
                            } else {
                                new ErrorReport()
                                        .tag(tag)
                                        .url(url)
                                        .code(result.code())
                                        .message(result.message()).send();

                                callback.onResult(AlResult.BAD);
                            }
                        }
                    });
        } else {
            callback.onResult(AlResult.OK);
        }
    }
}
