package cn.m4399.operate;

import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.support.Logger;

/**
 * What happens once a login has its user.
 */
public final class LoginEvents {
    private LoginEvents() {
    }

    public static void onLogin() {
        // Logs the uid of the user current at the call.
        Logger.info("login: uid %s", ActivityProvider.getInstance().currentUser().uid);
    }
}
