package cn.m4399.operate.account;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.UiHandler;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ToastUtils;

/**
 * The account module's door: login, account switch, logout and kick-out.
 */
public final class AccountManager {
    static final int ACTION_LOGIN = 0;

    private AccountManager() {
    }

    public static void login(Activity activity, Callback<UserModel> callback) {
        LoginManager.getInstance().startLogin(activity, ACTION_LOGIN, callback);
    }

    /**
     * @param action 21 to 24 end the old session and tell the game of the switch; 22 tells it to
     *               use the new account
     */
    public static void switchAccount(final Activity activity, final int action, final Callback<UserModel> callback) {
        UiHandler.run(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().switchAccount(activity, action, callback);
            }
        });
    }

    public static void logout(boolean fromLoginPage) {
        AccountSession.logout(fromLoginPage);
    }

    /**
     * Logs the user out because the platform ended the session, and shows the toast when given.
     * Like switchAccount, it runs on the main thread whatever thread calls it.
     */
    public static void kickOut(Activity activity, final int code, final String toast) {
        UiHandler.run(new Runnable() {
            @Override
            public void run() {
                Logger.warn("kicked out: %d", code);
                AccountSession.logout(false);
                if (!TextUtils.isEmpty(toast)) {
                    ToastUtils.show(toast);
                }
            }
        });
    }
}
