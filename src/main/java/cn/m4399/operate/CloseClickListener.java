/*
 * Handles the intercept dialog's close button. It passes code 606 with an empty message to the
 * account error handler, dismisses the dialog, then finishes the controller with BAD.
 */
package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.account.AccountErrorHandler;

class CloseClickListener implements View.OnClickListener {
    final ActivationInterceptDialog dialog;

    CloseClickListener(ActivationInterceptDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AccountErrorHandler.handle(dialog.controller.activity, 606, "");

        dialog.dismiss();
        dialog.controller.finish(false);
    }
}
