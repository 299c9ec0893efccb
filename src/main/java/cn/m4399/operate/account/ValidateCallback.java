/*
 * Acts on LoginValidator's verdict for a re-login. Success continues to handleOauthModel, and the
 * too-many-attempts code goes to ValidationFailures. Any other failure clears the public user
 * state and ends the model user's session, including the stored login. Neither failure path calls
 * notifyResult, so the caller's callback is not run here.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.User;
import cn.m4399.operate.UserState;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ValidationFailures;

class ValidateCallback implements Callback<Void> {
    final OauthResultCallback resultCallback;
    final OauthModel model;

    ValidateCallback(OauthResultCallback resultCallback, OauthModel model) {
        this.resultCallback = resultCallback;
        this.model = model;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            this.resultCallback.manager.handleOauthModel(this.model);
        } else if (result.code() == LoginValidator.CODE_TOO_MANY) {
            ValidationFailures.handle(ActivityProvider.getInstance().context());
        } else {
            UserState.update(false, new User());
            AccountSession.updateSession(this.model.userModel, true);
        }
    }
}
