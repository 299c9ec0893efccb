/*
 * Shows a message with positive and negative buttons, and uses the SDK's confirm layout when
 * Options names none. The message and buttons are bound in onCreate after the base has set the
 * layout and title. A click only hands the dialog and the button constant to the listener, so
 * dismissing is up to the listener.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.DisplayUtils;

/**
 * A message with a negative and a positive button; a button's listener decides whether the dialog
 * closes.
 */
public class ConfirmDialog extends AbsDialog {
    public ConfirmDialog(Activity activity, Options options) {
        // The fallback is written into the caller's Options through its setter, so that object
        // changes too.
        super(activity, options.layout != 0 ? options
                : options.layout(DisplayUtils.layoutId("m4399_ope_confirm_dialog")));
    }

    public ConfirmDialog(Activity activity, Options options, CharSequence message) {
        this(activity, options.message(message));
    }

    /**
     * The message and buttons are bound here, so subclasses may use {@link #setupViews()} freely.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setText(DisplayUtils.resourceId("m4399_ope_id_tv_message"), options.message);
        bindButton("m4399_ope_id_btn_ok", options.positiveText, options.positiveListener,
                DialogInterface.BUTTON_POSITIVE);
        bindButton("m4399_ope_id_btn_cancel", options.negativeText, options.negativeListener,
                DialogInterface.BUTTON_NEGATIVE);
    }

    @Override
    protected void setupViews() {
    }

    private void bindButton(String id, CharSequence text, final DialogInterface.OnClickListener listener,
                            final int which) {
        TextView button = (TextView) findViewById(DisplayUtils.resourceId(id));
        // Only null hides a button; an empty string still shows it, unlike the title in AbsDialog.
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible button needs a listener, since the listener is called without a check.
                listener.onClick(ConfirmDialog.this, which);
            }
        });
    }
}
