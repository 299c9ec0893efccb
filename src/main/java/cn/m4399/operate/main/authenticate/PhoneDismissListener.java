/*
 * Forwards the PhoneBindDialog's stored result code and message to its listener whenever that
 * dialog is dismissed.
 */
package cn.m4399.operate.main.authenticate;

import android.content.DialogInterface;

/**
 * 回调监听
 *
 */
class PhoneDismissListener implements DialogInterface.OnDismissListener {
    final PhoneBindDialog dialog;

    PhoneDismissListener(PhoneBindDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.dialog.listener.onResult(this.dialog.resultCode, this.dialog.resultMessage);
    }
}
