/*
 * Finishes a login once privacy consent succeeds. It publishes the current user to UserState and,
 * for actions 21 to 24, ends the previous user's session and tells the global listener the switch
 * is done. It then runs the login hooks, reports the saved lastResult to the caller, shows the
 * greeting and refreshes notices. It reaches the LoginManager through the BindPhoneCallback it was
 * built with.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UserState;
import cn.m4399.operate.account.notice.NoticeManager;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

class LoginDoneCallback implements Callback<Void> {
    final BindPhoneCallback bindPhoneCallback;

    LoginDoneCallback(BindPhoneCallback bindPhoneCallback) {
        this.bindPhoneCallback = bindPhoneCallback;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        // callbackDone keeps the caller from hearing twice: once notifyResult has already run for
        // this flow, a late consent result does nothing.
        if (result.success()
                && !this.bindPhoneCallback.manager.callbackDone) {
            UserModel model = ActivityProvider.getInstance().currentUser();
            UserState.update(model.isValid(), model.toUser());

            if ((this.bindPhoneCallback.manager.action == 24)
                    || (this.bindPhoneCallback.manager.action == 22)
                    || (this.bindPhoneCallback.manager.action == 21)
                    || (this.bindPhoneCallback.manager.action == 23)) {
                AccountSession.updateSession(this.bindPhoneCallback.manager.previousUser, false);
                OperateCenter.OnInitGlobalListener onInitGlobalListener
                        = OperateCenter.getInstance().getOnInitGlobalListener();

                // useAccount is true only for action 22; actions 21, 23 and 24 report false.
                boolean useAccount = this.bindPhoneCallback.manager.action == 22;
                onInitGlobalListener.onSwitchUserAccountFinished(useAccount, model.toUser());
            }
            ActivityProvider.getInstance().loginHooks().onLoginFinished();

            this.bindPhoneCallback.manager.notifyResult(this.bindPhoneCallback.manager.lastResult);
            this.bindPhoneCallback.manager.showGreeting(model);
            NoticeManager.getInstance().refresh();
        }
    }
}
