/*
 * Relays the outcome of an authentication check back to the web page by calling the JS method
 * named in the runnable's data with the state and description.
 */
package cn.m4399.operate.extension.index;

import android.support.annotation.Nullable;

import cn.m4399.operate.OpeResultListener;

class AuthenticateResultListener implements OpeResultListener {
    final AuthenticateRunnable runnable;

    AuthenticateResultListener(AuthenticateRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onResult(int state, @Nullable String description) {
        runnable.owner.alWebView.callJsMethod(runnable.data, state, description);
    }
}
