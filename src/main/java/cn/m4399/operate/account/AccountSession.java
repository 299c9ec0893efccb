/*
 * Ends an account session on the server and locally. updateSession sends an oauth-out request for
 * the given user only when that user is valid, then clears the user cache and, if asked, the
 * stored login. logout does the same for the current user, then resets the public user state and
 * the real-name state, informs the global listener and hands off to LogoutHandler. Neither method
 * waits for the oauth-out reply before clearing local state.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.JsonModel;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.UserState;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.HttpResponse;

import java.util.HashMap;
import java.util.Map;

class AccountSession {
    private static final String OAUTH_OUT_URL =
            "https://m.gameapi.example/openapiv2/oauth-out.html";

    /**
     * clearStore false leaves LoginStore untouched. LoginDoneCallback and
     * LoginManager.handleOauthResult pass false, while OauthResultCallback and ValidateCallback
     * pass true.
     */
    static void updateSession(UserModel user, boolean clearStore) {
        if (user.isValid()) {
            notifyOauthOut(user);
        }

        ActivityProvider.getInstance().userCache().clear();

        if (clearStore) {
            LoginStore.clear();
        }
    }

    static void logout(boolean fromLoginPage) {
        UserModel model = ActivityProvider.getInstance().currentUser();
        ActivityProvider.getInstance().userCache().clear();
        if (model.isValid()) {
            Map<String, String> params = new HashMap<>();
            // Unlike notifyOauthOut, this uses the general device id rather than one looked up by
            // the user's uid.
            params.put("device", ActivityProvider.getInstance().deviceId());
            params.put("state", model.state);

            HttpRequest
                    .create()
                    .url(OAUTH_OUT_URL)
                    .params(params)
                    .execute(JsonModel.class,
                            new Callback<JsonModel>() {
                                @Override
                                public void onResult(AlResult<JsonModel> result) {
                                    // The response is ignored.
                                }
                            });
        }

        // Local clearing runs whatever the request's outcome, because the callback above does
        // nothing with it.
        LoginStore.clear();

        UserState.update(false, new User());

        ActivityProvider.getInstance().realName().reset();
        // The listener is told only after the stored login, user state and real-name state have
        // been reset.
        OperateCenter.getInstance().getOnInitGlobalListener()
                .onUserAccountLogout(fromLoginPage);
        LogoutHandler.onLogout(ActivityProvider.getInstance().context());
    }

    private static void notifyOauthOut(UserModel model) {
        Map<String, String> params = new HashMap<>();
        params.put("device", ActivityProvider.getInstance().deviceIdOf(model.uid));
        params.put("state", model.state);

        HttpRequest
                .create()
                .url(OAUTH_OUT_URL)
                .params(params)
                .send(new Callback<HttpResponse>() {
                    @Override
                    public void onResult(AlResult<HttpResponse> result) {
                        // The response is ignored.
                    }
                });
    }
}
