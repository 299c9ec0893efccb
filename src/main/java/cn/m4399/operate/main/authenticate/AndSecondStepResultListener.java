/*
 * Receives the outcome of the AND dialog's second step, reaching the dialog through the first-step
 * listener it holds. Codes 50 and 54 both finish the dialog with that code and message, 55 leaves
 * it open without feedback, and any other code shows the message as a toast.
 */
package cn.m4399.operate.main.authenticate;

import android.support.annotation.Nullable;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ToastUtils;

class AndSecondStepResultListener implements OpeResultListener {
    final AndFirstStepResultListener firstResult;

    AndSecondStepResultListener(AndFirstStepResultListener firstResult) {
        this.firstResult = firstResult;
    }

    @Override
    public void onResult(int code, @Nullable String msg) {
        Logger.e("///=== AndDialog AuthStep useSecondStep: %s, %s", code, msg);
        if (code == 50) {
            firstResult.clickListener.dialog.finish(code, msg);
        } else if (code == 54) {
            firstResult.clickListener.dialog.finish(code, msg);
        } else if (code != 55) {
            ToastUtils.show(msg);
        }
    }
}
