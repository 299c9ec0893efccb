/*
 * Handles the logout confirmation. It logs the account out, dismisses the confirm dialog, and then
 * broadcasts a close to every user-center window on the owner's activity.
 */
package cn.m4399.operate.extension.index;

import android.content.DialogInterface;

import cn.m4399.operate.account.AccountManager;

class LogoutConfirmListener implements DialogInterface.OnClickListener {
    final LogoutRunnable runnable;

    LogoutConfirmListener(LogoutRunnable r) {
        runnable = r;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        AccountManager.logout(true);
        dlg.dismiss();
        // 注销时，关闭二级和主弹窗
        DialogWindowHelper.sendCloseAllBroadcasts(runnable.owner.activity);
    }
}
