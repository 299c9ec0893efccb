/*
 * Handles the reply to requestWithUser. An empty model or invalid user ends the current session,
 * clears the stored login and reports failure with an empty user. Otherwise LoginValidator must
 * pass before ValidateCallback hands the model to handleOauthModel.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

class OauthResultCallback implements Callback<OauthModel> {
    final LoginManager manager;
    final Activity activity;

    OauthResultCallback(LoginManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void onResult(AlResult<OauthModel> result) {
        OauthModel model = result.data();
        if (model == null || !model.userModel.isValid()) {
            AccountSession.updateSession(ActivityProvider.getInstance().currentUser(), true);
            this.manager.notifyResult(new AlResult<>(result, new UserModel()));
        } else {
            LoginValidator.validate(this.activity, new ValidateCallback(this, model));
        }
    }
}
