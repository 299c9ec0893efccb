/*
 * Sends the device id with the user's uid and state to the sync endpoint while a progress dialog
 * shows. It then passes on the answer with the user that the platform sends back. The dialog is
 * dismissed on every answer, success or failure, before the callback runs.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * Syncs an account that the platform marked so, and answers the user as it stands after the sync.
 */
class AccountSync {
    private static final String SYNC_URL = "https://m.gameapi.example/openapiv2/oauth-sync.html";

    void sync(Activity activity, OauthModel model, final Callback<UserModel> callback) {
        final ProgressDialog progress = ProgressDialog.show(activity, DisplayUtils.stringId("m4399_ope_loading"));
        HttpRequest.create()
                .url(SYNC_URL)
                .param("device", ActivityProvider.getInstance().deviceId())
                .param("uid", model.userModel.uid)
                .param("state", model.userModel.state)
                .execute(OauthModel.class, new Callback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        progress.dismiss();
                        // The new result keeps the request's own status and message. Its user is
                        // the synced one on success and null on failure, so callers must check
                        // success before reading it.
                        callback.onResult(new AlResult<>(result, result.success() ? result.data().userModel : null));
                    }
                });
    }
}
