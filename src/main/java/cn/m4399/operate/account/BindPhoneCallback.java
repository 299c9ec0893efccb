/*
 * Continues a login after phone binding: only a successful result with code 0 leads on to privacy
 * consent, whose result goes to LoginDoneCallback.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

class BindPhoneCallback implements Callback<Void> {
    final LoginManager manager;

    BindPhoneCallback(LoginManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success() && result.code() == 0) {
            this.manager.requestPrivacyConsent(new LoginDoneCallback(this));
        }
    }
}
