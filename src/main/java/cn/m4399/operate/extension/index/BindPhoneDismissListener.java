/*
 * Watches the phone-binding dialog's dismissal and asks the web page to refresh its
 * personal-settings layout only when the dialog's bindResult is 1 or 2.
 */
package cn.m4399.operate.extension.index;

import android.content.DialogInterface;

import cn.m4399.operate.extension.person.BindPhoneDialog;

class BindPhoneDismissListener implements DialogInterface.OnDismissListener {
    final BindPhoneRunnable runnable;
    final BindPhoneDialog dialog;

    BindPhoneDismissListener(BindPhoneRunnable r, BindPhoneDialog dlg) {
        this.runnable = r;
        this.dialog = dlg;
    }

    @Override
    public void onDismiss(DialogInterface dlg) {
        // Any other bindResult value lets the dialog close without a page refresh.
        int status = dialog.bindResult;
        if (status == 1
                || status == 2) {
            runnable.owner.alWebView.callJsMethod("opeApi.personalSettingLayoutRefresh");
        }
    }
}
