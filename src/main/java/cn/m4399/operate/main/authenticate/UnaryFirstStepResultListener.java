package cn.m4399.operate.main.authenticate;

import android.support.annotation.Nullable;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ToastUtils;

/**
 * Handles the only step of the unary flow: 50 or 54 closes the dialog, 55 is silent, and other
 * codes show a toast.
 */
class UnaryFirstStepResultListener implements OpeResultListener {
    final UnaryFirstStepClickListener clickListener;

    UnaryFirstStepResultListener(UnaryFirstStepClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(int code, @Nullable String msg) {
        Logger.e("///=== UnaryDialog AuthStep firstStep: %s, %s", code, msg);
        if (code == 50) {
            clickListener.dialog.finish(code, msg);
        } else if (code == 54) {
            clickListener.dialog.finish(code, msg);
        } else if (code != 55) {
            ToastUtils.show(msg);
        }
    }
}
