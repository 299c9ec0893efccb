/*
 * Shows the refusal text with a close button and an action button. When the check result carries a
 * countdown, it schedules a task that dismisses the dialog and reruns the controller's check.
 * Touch events on the dialog are recorded before normal handling.
 */
package cn.m4399.operate;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.AbsDialog;

class ActivationInterceptDialog extends AbsDialog {
    final ActivationController controller;
    final ActivationController.ActivationCheckResult checkResult;
    private final Runnable dismissTask = new DismissTask(this);

    ActivationInterceptDialog(ActivationController controller,
                              Context context,
                              AbsDialog.Options builder,
                              ActivationController.ActivationCheckResult checkResult) {
        super(context, builder);

        this.controller = controller;
        this.checkResult = checkResult;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Removing the pending task on every dismissal stops a countdown from firing after the
        // user or cancel() has already closed the dialog.
        UiHandler.remove(dismissTask);
    }

    @Override
    protected void setupViews() {
        TextView content = (TextView) findViewById(DisplayUtils.resourceId("m4399_ope_id_tv_message"));
        // The message may be longer than the layout, so the text view scrolls instead of clipping.
        content.setMovementMethod(ScrollingMovementMethod.getInstance());
        content.setText(checkResult.getContent());

        setText(DisplayUtils.resourceId("m4399_ope_id_btn_ok"), checkResult.getButtonName());
        bindClick(DisplayUtils.resourceId("m4399_ope_id_ib_close"), new CloseClickListener(this));
        bindClick(DisplayUtils.resourceId("m4399_ope_id_btn_ok"), new ConfirmClickListener(this));

        // A null countdown means no automatic dismissal. A value of 0 from parsing posts the task
        // with zero delay.
        Long delay = checkResult.getCountdown();
        if (null != delay) {
            UiHandler.postDelayed(dismissTask, delay);
        }
    }

    @Override
    protected void onBeforeShow() {
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        ActivityProvider.getInstance().touchRecorder().record(event);

        return super.onTouchEvent(event);
    }
}
