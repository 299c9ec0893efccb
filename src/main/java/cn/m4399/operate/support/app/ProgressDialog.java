/*
 * A dialog that cannot be cancelled, built from a progress layout and a message resolved from a
 * string resource. Both are handed to AbsDialog as options. show builds and shows one in a single
 * call and returns it, so the caller can dismiss it later.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;

import cn.m4399.operate.support.DisplayUtils;

/**
 * A spinner with a message, shown while a request runs; it cannot be cancelled.
 */
public class ProgressDialog extends AbsDialog {
    public ProgressDialog(Activity activity, int messageId) {
        super(activity, new Options()
                .layout(DisplayUtils.layoutId("m4399_ope_progress_dialog"))
                .message(DisplayUtils.getString(messageId))
                .cancelable(false));
    }

    public static ProgressDialog show(Activity activity, int messageId) {
        ProgressDialog dialog = new ProgressDialog(activity, messageId);
        dialog.show();
        return dialog;
    }

    @Override
    protected void setupViews() {
        // Copies into the message view the text that the constructor resolved into options.
        setText(DisplayUtils.resourceId("m4399_ope_id_tv_message"), options.message);
    }
}
