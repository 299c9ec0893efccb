package cn.m4399.operate.account;

import cn.m4399.operate.Prefs;

/**
 * The login record kept on the device: the type of the last login, which the oauth request sends
 * as its source.
 */
final class LoginStore {
    private static final String KEY_LOGIN_TYPE = "key_login_type";

    private LoginStore() {
    }

    /**
     * Forgets the type of the last login kept under KEY_LOGIN_TYPE.
     */
    static void clear() {
        Prefs.remove(KEY_LOGIN_TYPE);
    }
}
