/*
 * A handler in a result chain that only stops network errors. For one of those it shows a confirm
 * dialog with the result's message and two buttons. Cancel dismisses the dialog and passes the
 * same result to next. Retry dismisses it and calls the retry callback instead, so the chain goes
 * no further for that result.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import cn.m4399.operate.HandlerChain;
import cn.m4399.operate.ResultHandler;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Offers a retry for a network error: retrying calls back, declining hands the error on. Any other
 * result is handed on at once.
 */
public class AlResultHandlerNetworkErrorRetry<DataType> implements ResultHandler<DataType> {
    private final Activity activity;
    private final RetryCallback callback;

    public AlResultHandlerNetworkErrorRetry(Activity activity, RetryCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void handle(@NonNull final AlResult<DataType> result, @NonNull final HandlerChain<DataType> next) {
        if (!result.isNetworkError()) {
            next.handle(result);
            return;
        }

        // Not cancelable, so the dialog ends only through one of its two buttons. Each dialog
        // shown leads to exactly one of next.handle or onRetry.
        new ConfirmDialog(activity, new AbsDialog.Options()
                .cancelable(false)
                .message(result.message())
                .negative(DisplayUtils.getString("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        next.handle(result);
                    }
                })
                .positive(DisplayUtils.getString("m4399_ope_action_retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // next is not called here. What happens after a retry, including any new
                        // request, is left to the callback.
                        callback.onRetry();
                    }
                })).show();
    }
}
