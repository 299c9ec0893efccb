/*
 * Shows a confirm dialog on the owner's activity that warns about logging out. The positive button
 * hands off to LogoutConfirmListener; the negative button only dismisses the dialog and leaves the
 * account signed in.
 */
package cn.m4399.operate.extension.index;

import android.content.DialogInterface;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.DisplayUtils;

class LogoutRunnable implements Runnable {
    final UserCenterJsInterface owner;

    LogoutRunnable(UserCenterJsInterface owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The dialog is built and shown in one chain, so this must run on the UI thread; that is
        // why the JS bridge posts this runnable through runOnUiThread.
        new ConfirmDialog(owner.activity, new AbsDialog.Options()
                .positive(DisplayUtils.getString("m4399_ope_uc_action_logout"),
                        new LogoutConfirmListener(this))
                .message(DisplayUtils.getString("m4399_ope_uc_logout_warning_msg"))
                .negative(DisplayUtils.getString("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
        ).show();
    }
}
