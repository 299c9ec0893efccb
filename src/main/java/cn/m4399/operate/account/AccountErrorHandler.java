package cn.m4399.operate.account;

import android.app.Activity;

/**
 * Lets the account module act on a code that the platform answered elsewhere: 606 means the
 * session was ended, and the user is kicked out.
 */
public final class AccountErrorHandler {
    static final int CODE_KICKED_OUT = 606;

    private AccountErrorHandler() {
    }

    public static void handle(Activity activity, int code, String message) {
        if (code == CODE_KICKED_OUT) {
            AccountManager.kickOut(activity, code, message);
        }
    }
}
