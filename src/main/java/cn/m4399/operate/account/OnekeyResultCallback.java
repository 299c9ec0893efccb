/*
 * Shows the one-key login screen with links to the primary and secondary web URLs. If fetching the
 * info failed, it reports failure through handleOauthResult instead. The progress dialog is closed
 * in both cases.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.account.onekey.main.OnekeyConfig;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

class OnekeyResultCallback implements Callback<OnekeyConfig.Info> {
    final OnekeyCheckCallback checkCallback;

    OnekeyResultCallback(OnekeyCheckCallback checkCallback) {
        this.checkCallback = checkCallback;
    }

    @Override
    public void onResult(AlResult<OnekeyConfig.Info> result) {
        if (result.success()) {
            OnekeyConfig.Info info = result.data();
            this.checkCallback.onekey.show(this.checkCallback.activity,
                    this.checkCallback.createLinkListener(info.primaryUrl),
                    this.checkCallback.createLinkListener(info.secondaryUrl));
        } else {
            // No model is passed, so handleOauthResult takes its empty-model path: the current
            // session ends and code 26 reaches the caller unchanged as a failure.
            this.checkCallback.manager.handleOauthResult(
                    new AlResult<>(26, false, result.message()));
        }

        this.checkCallback.manager.dismissDialog(this.checkCallback.activity, this.checkCallback.dialog);
    }
}
