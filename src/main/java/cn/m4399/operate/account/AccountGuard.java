package cn.m4399.operate.account;

import cn.m4399.operate.support.Logger;

/**
 * Keeps the account in step with the anti-addiction rules.
 */
public final class AccountGuard {
    private AccountGuard() {
    }

    /**
     * A heartbeat failed and the platform's policy offers the player nothing to do about it: the
     * session ends, and the game asks for a login again.
     */
    public static void onPolicyDisabled() {
        Logger.warn("heartbeat failed with the failure policy disabled: logging out");
        AccountSession.logout(false);
    }
}
