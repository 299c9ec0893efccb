package cn.m4399.operate.main.authenticate;

import android.support.annotation.Nullable;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ToastUtils;

/**
 * Handles the first step of the AND flow: 50 chains straight into secondLink instead of closing,
 * 54 closes the dialog, 55 does nothing, and other codes show a toast.
 */
class AndFirstStepResultListener implements OpeResultListener {
    final AndFirstStepClickListener clickListener;

    AndFirstStepResultListener(AndFirstStepClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(int code, @Nullable String msg) {
        Logger.e("///=== AndDialog AuthStep useFirstStep: %s, %s", code, msg);
        if (code == 50) {
            clickListener.dialog.runSecondStep(clickListener.dialog.config.mainButton.secondLink, new AndSecondStepResultListener(this));
        } else if (code == 54) {
            clickListener.dialog.finish(code, msg);
        } else if (code != 55) {
            ToastUtils.show(msg);
        }
    }
}
