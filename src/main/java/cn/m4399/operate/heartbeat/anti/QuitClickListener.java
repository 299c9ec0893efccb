/*
 * Dialog button listener that kills the app through the current activity, reached via the
 * callback's manager and provider.
 */
package cn.m4399.operate.heartbeat.anti;

import android.content.DialogInterface;

import cn.m4399.operate.support.ProcessUtils;

class QuitClickListener implements DialogInterface.OnClickListener {
    final SignCallback callback;

    QuitClickListener(SignCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ProcessUtils.killApp(callback.manager.getProvider().currentActivity());
    }
}
