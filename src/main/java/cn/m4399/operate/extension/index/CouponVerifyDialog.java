/*
 * Confirm dialog that leads to the phone-binding dialog and reports success only through that
 * dialog's result.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Asks the player to bind a phone before taking a coupon: its button opens the bind page, and a
 * bound phone is told to the callback. Without its close button, only the bind page leads on.
 */
class CouponVerifyDialog extends ConfirmDialog {
    CouponVerifyDialog(final Activity activity, String title, String content, String label, final String url,
                       boolean removeCloseButton, final ResultCallback<Void> callback) {
        // Removing the close button also makes the dialog not cancelable and passes null as the
        // negative label, so back or outside taps cannot close it.
        super(activity, new Options().title(title).message(content).cancelable(!removeCloseButton)
                .negative(removeCloseButton ? null : DisplayUtils.getString("m4399_action_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .positive(label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This dialog closes before the bind dialog opens, and the player does not
                        // return to it.
                        dialog.dismiss();
                        final BindPhoneDialog bind = new BindPhoneDialog(activity, url, "", false);
                        // The listener reads bindResult after the bind dialog closes, and only the
                        // value 2 calls back. Any other result, or a dismissed bind dialog,
                        // reports nothing, so the callback never hears of a failure.
                        bind.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface d) {
                                if (bind.bindResult == 2) {
                                    callback.onResult(AlResult.OK);
                                }
                            }
                        });
                        bind.show();
                    }
                }));
    }
}
