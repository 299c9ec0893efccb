/*
 * Runs on the UI thread to start an authentication check for the owner's activity. The result goes
 * through AuthenticateResultListener, which reads this runnable's data and owner.
 */
package cn.m4399.operate.extension.index;

import cn.m4399.operate.main.authenticate.AuthManager;

class AuthenticateRunnable implements Runnable {
    final String data;
    final UserCenterJsInterface owner;

    AuthenticateRunnable(UserCenterJsInterface owner, String data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public void run() {
        new AuthManager().checkAuth(owner.activity, new AuthenticateResultListener(this));
    }
}
