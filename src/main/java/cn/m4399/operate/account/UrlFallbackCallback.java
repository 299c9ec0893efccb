package cn.m4399.operate.account;

import cn.m4399.operate.RouteKeys;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.DisplayUtils;

/**
 * After the main web login URL is probed: it is answered when it works, else the backup URL is
 * probed and answered when that works; when neither does, the login fails.
 */
class UrlFallbackCallback implements Callback<Void> {
    final OauthRequest request;
    final Callback<String> callback;
    final String mainUrl;
    final String backupUrl;

    UrlFallbackCallback(OauthRequest request, Callback<String> callback, String mainUrl, String backupUrl) {
        this.request = request;
        this.callback = callback;
        this.mainUrl = mainUrl;
        this.backupUrl = backupUrl;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        // The main URL is answered whenever it works; the backup is probed only after the main one
        // fails.
        if (result.success()) {
            callback.onResult(new AlResult<>(AlResult.OK, mainUrl));
            return;
        }

        request.checkUrl(RouteKeys.LOGIN_WEB_VALIDATE_BACKUP, backupUrl, new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> backup) {
                if (backup.success()) {
                    callback.onResult(new AlResult<>(AlResult.OK, backupUrl));
                } else {
                    // Neither URL worked: the login gets a failure with the web-unavailable
                    // message and no URL.
                    callback.onResult(new AlResult<String>(AlResult.BAD.code(), false,
                            DisplayUtils.getString("m4399_ope_login_web_unavailable")));
                }
            }
        });
    }
}
