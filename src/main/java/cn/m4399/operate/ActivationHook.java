package cn.m4399.operate;

import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.LoginHooks;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;

import java.util.Observable;
import java.util.Observer;

/**
 * Checks the activation after each finished login, on the current activity, and cancels the check
 * when the user logs out. It observes the login hooks and the current user.
 */
class ActivationHook implements Observer {
    private CancellableTask activation;

    @Override
    public void update(Observable o, Object arg) {
        // Every finished login starts a fresh check, after cancelling any earlier one, so at most
        // one runs.
        if (o instanceof LoginHooks) {
            cancel();
            // The check runs on whichever activity is current when the login finishes.
            activation = new ActivationController(ActivityProvider.getInstance().currentActivity(), new Callback<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    Logger.info("activation check: %s", result.success());
                }
            });
            activation.start();
        } else if (!((UserModel) arg).isValid()) {
            cancel();
        }
    }

    private void cancel() {
        if (activation != null) {
            activation.cancel();
            activation = null;
        }
    }
}
