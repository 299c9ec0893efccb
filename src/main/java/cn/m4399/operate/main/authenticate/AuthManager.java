/*
 * Runs a real-name check for the current user and reports one result code with a message.
 * checkAuth answers 53 at once when the user's state was skipped earlier. Otherwise it shows a
 * progress dialog, requests the config with the device id and user state, and passes the parsed
 * AuthConfig to runSteps. runSteps reports 50 for an already passed status, opens the dialog built
 * from the config when a main button exists, or reports 57 for a missing config. Dialog results go
 * back to the caller, except that code 54 from a non-close main button starts checkAuth again.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.support.annotation.Nullable;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashSet;

/**
 * Manage the steps to finish real-name authentication.
 */
public class AuthManager {
    // States of users who skipped the authentication
    static final HashSet<String> skippedStates = new HashSet<>();

    private final static String FLEX_INDEX_URL = "https://api.example/openapiv2/flex-index.html";

    public void checkAuth(final Activity activity, final OpeResultListener listener) {
        String state = ActivityProvider.getInstance().currentUser().state;

        // The set is static and held in memory, so a skip lasts for this process and applies to
        // every AuthManager. LogicDialog adds the user's state to it when skip is pressed.
        if (skippedStates.contains(state)) {
            notifyResult(listener, 53, DisplayUtils.stringId("m4399_ope_auth_logic_skip"));

            return;
        }

        final ProgressDialog progress = ProgressDialog.show(activity, DisplayUtils.stringId("m4399_ope_loading"));

        HttpRequest
                .create()
                .url(FLEX_INDEX_URL)
                .param("device", ActivityProvider.getInstance().deviceId())
                .param("state", ActivityProvider.getInstance().currentUser().state)
                .execute(AuthConfig.class, new ResultCallback<AuthConfig>() {

                    @Override
                    public void onResult(AlResult<AuthConfig> r) {
                        // Dismissed first so the spinner closes whether the request succeeded or
                        // failed.
                        progress.dismiss();

                        if (r.success()) {
                            runSteps(activity, r.data(), listener);
                        } else {
                            // A failed request or a response rejected by isSuccess goes straight
                            // to the caller as 57 with the request's message.
                            listener.onResult(57, r.message());
                        }
                    }
                });
    }

    private void runSteps(Activity activity, final AuthConfig config, final OpeResultListener listener) {
        // Checked before the main button, so a passed status never opens a dialog even when
        // buttons were sent.
        if (config.resultCode == 50) {
            notifyResult(listener, 50, DisplayUtils.stringId("m4399_ope_auth_logic_passed"));
        } else if (config.mainButton != null) {
            // 1. Execute the main step at first.
            //    先执行主步骤
            AuthDialogFactory
                    .createDialog(activity, config, new OpeResultListener() {
                        @Override
                        public void onResult(int resultCode, @Nullable String message) {
                            Logger.debug("///===/// Authentication: %d, %s", resultCode, message);

                            if (resultCode == 54) {
                                // A close main button ends the flow with 54. Otherwise checkAuth
                                // runs again with the same activity and listener, which requests
                                // the config again and may show a new dialog.
                                if (config.mainButton.isClose()) {
                                    listener.onResult(resultCode, message);
                                } else {
                                    // 2. Still waiting, check the authentication again.
                                    //    仍在审核中，重新检查认证。
                                    checkAuth(activity, listener);
                                }

                                return;
                            }

                            listener.onResult(resultCode, message);
                        }
                    }).show();
        } else {
            notifyResult(listener, 57, DisplayUtils.stringId("m4399_ope_auth_logic_miss_config"));
        }
    }

    /**
     * Resolves the string resource id to text before calling the listener.
     */
    private void notifyResult(OpeResultListener listener, int errorCode, int resId) {
        listener.onResult(errorCode, DisplayUtils.getString(resId));
    }
}
