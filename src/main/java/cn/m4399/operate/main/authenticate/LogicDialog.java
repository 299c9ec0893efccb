/*
 * Shows the authentication dialog described by an AuthConfig and reports the outcome to its
 * listener. The constructor watches for user changes and a close broadcast. show sends a repeat
 * broadcast that dismisses other instances listening for it, then listens for later ones itself,
 * and dismiss unregisters all of these. Skip, close, deny and cancellation paths go through
 * finish, which calls the listener and then drops it, so later calls only dismiss. runFirstStep
 * and runSecondStep create and cache a step from a link and start it, reporting 57 when the link
 * is null or its type is unknown.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkHandler;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

import java.util.Observable;
import java.util.Observer;

/**
 * The logic dialog to handle actions from the {@link AuthConfig}.
 */
class LogicDialog extends ActionDialog {
    /**
     * Includes the game key in the action, so only receivers registered for this game's action
     * react to the broadcast.
     */
    private static final String ACTION_REPEAT = "cm.m4399.operate.LogicDialog." + OperateCenter.getInstance().getConfig().getGameKey();
    AuthConfig config;
    OpeResultListener listener;
    private AuthStep.Step firstStep;
    private AuthStep.Step secondStep;
    /**
     * Set when the user changes. Once true, the step runners return without starting anything.
     */
    private boolean cancelled;

    /**
     * observer of ActivityProvider's UserModel，cancels the dialog when the user changes.
     */
    private final Observer stateObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Only notifications carrying a UserModel count as a user change, and other updates
            // are ignored.
            if (arg instanceof UserModel) {
                cancelled = true;
                finishWithResId(56, DisplayUtils.stringId("m4399_ope_auth_logic_cancel_for_state"));
            }
        }
    };

    // Closes this dialog on the close broadcast.
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any error while finishing is caught so it does not escape the receiver.
            try {
                finishWithResId(55, DisplayUtils.stringId("m4399_ope_auth_logic_cancel_for_state"));
            } catch (Throwable ignored) {
            }
        }
    };

    /**
     * Dismisses this dialog when another one is shown
     */
    private final BroadcastReceiver repeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Logger.warn("Authentication dialog REPEAT, just dismiss this");
                // Only dismisses, so this older dialog's listener is not called.
                dismiss();
            } catch (Throwable ignored) {

            }
        }
    };

    public LogicDialog(@NonNull Activity activity, AuthConfig config, OpeResultListener listener) {
        // The dialog is cancelable only when the config has a skip button, and the next call stops
        // touches outside from cancelling it.
        super(activity, new AbsDialog.Options()
                .title(config.title)
                .width(DisplayUtils.dimen("m4399_dialog_width_304"))
                .cancelable(config.hasSkipButton())
                .layout(DisplayUtils.layoutId("m4399_ope_auth_logic_dialog")));
        setCanceledOnTouchOutside(false);
        this.config = config;
        this.listener = listener;
        this.setOwnerActivity(activity);

        Logger.debug("///=== user LogicDialog: %s", getClass().getName());

        // Both registrations are removed only in dismiss, so each constructed dialog has to be
        // dismissed to release the observer and the receiver.
        ActivityProvider.getInstance().addObserver(stateObserver);
        activity.registerReceiver(stateReceiver, HtmlDialogHelper.buildCloseHtmlFilter());
    }


    /**
     * Used for duplicate entry
     */
    private static IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REPEAT);
        return filter;
    }

    private void bindTip() {
        TextView tips = (TextView) findViewById(DisplayUtils.resourceId("m4399_ope_auth_logic_tip_tv"));
        if (tips == null) {
            return;
        }

        // config.tips is rendered as HTML. Null or empty text hides the view.
        if (TextUtils.isEmpty(config.tips)) {
            tips.setVisibility(View.GONE);
        } else {
            tips.setVisibility(View.VISIBLE);
            tips.setText(Html.fromHtml(config.tips));
        }
    }

    /** Right-top closed button.
     *
     */
    private void bindClose() {
        // The close icon shows only when btn_x was sent, and tapping it reports 52 through onDeny.
        boolean visible = config.closeButton != null;

        ImageView closeIcon = (ImageView) findViewById(DisplayUtils.resourceId("m4399_ope_auth_logic_close_btn"));
        if (visible) {
            closeIcon.setVisibility(View.VISIBLE);
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeny();
                }
            });
        } else {
            closeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Used for the skip button
     */
    private void bindSkip() {
        // The click records the user's state, so later checkAuth calls return 53 without a
        // request.
        bindButton(DisplayUtils.resourceId("m4399_ope_auth_logic_skip_btn"), config.skipButton);

        bindClick(DisplayUtils.resourceId("m4399_ope_auth_logic_skip_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthManager.skippedStates.add(ActivityProvider.getInstance().currentUser().state);
                finish(53, DisplayUtils.getString(DisplayUtils.stringId("m4399_ope_auth_logic_skip")));
            }
        });
    }

    @Override
    public void show() {
        // The repeat broadcast is sent before this dialog registers repeatReceiver, so it is aimed
        // at dialogs shown earlier.
        super.show();

        try {
            getOwnerActivity().sendBroadcast(new Intent(ACTION_REPEAT));
            getOwnerActivity().registerReceiver(repeatReceiver, createFilter());
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void dismiss() {
        // Runs on every dismiss path. Exceptions from unregistering, for example on a second
        // dismiss, are caught so that super.dismiss still runs.
        ActivityProvider.getInstance().deleteObserver(stateObserver);
        try {
            getOwnerActivity().unregisterReceiver(stateReceiver);
            getOwnerActivity().unregisterReceiver(repeatReceiver);
        } catch (Throwable ignored) {

        }
        super.dismiss();
    }

    protected void finish(int resultCode, String message) {
        Logger.debug("===== Authenticate finished with result: %d, %s", resultCode, message);
        // listener is nulled after the first call, so any later finish only dismisses the dialog.
        if (listener != null) {
            listener.onResult(resultCode, message);

            firstStep = null;
            secondStep = null;
            listener = null;
        }

        dismiss();
    }

    protected void finishWithResId(int resultCode, int resId) {
        finish(resultCode, DisplayUtils.getString(resId));
    }

    /**
     * Every step failure reports 57 with the same message.
     */
    protected final void onStepError() {
        finishWithResId(57, DisplayUtils.stringId("m4399_ope_auth_logic_error_step"));
    }

    @Override
    protected void initView() {
        AlignTextView msg = (AlignTextView) findViewById(DisplayUtils.resourceId("m4399_ope_auth_logic_msg_tv"));
        // AlignTextView lays out the content, and taps on its links are forwarded to LinkHandler
        // with the owner activity.
        msg.setAlignedText(config.content, DisplayUtils.getColorRes("m4399_ope_color_de000000"), 3, 14);
        msg.setOnALabelClick(new ResultCallback<String>() {
                                 @Override
                                 public void onResult(AlResult<String> r) {
                                     LinkHandler.handle(LogicDialog.this.getOwnerActivity(), this, r.data());
                                 }
                             }
        );

        // Only the main button's label and visibility are set here. No click handler is attached
        // to it in this method.
        bindButton(DisplayUtils.resourceId("m4399_ope_auth_logic_main_btn"), config.mainButton);

        bindTip();
        bindClose();
        bindSkip();
    }

    /**
     * Run the first step.
     */
    void runFirstStep(AuthConfig.Link link, OpeResultListener listener) {
        // After a user change the step is skipped silently, because the dialog already finished
        // with 56.
        if (cancelled) {
            return;
        }
        if (link == null) {
            onStepError();
            return;
        }

        // The step is created once per dialog and reused, so its running guard blocks a second
        // start while the first is open. A later call with a different link still uses the cached
        // step.
        if (firstStep == null) {
            firstStep = AuthStep.createStep(link);
        }

        Logger.debug("///=== Authenticate use firstStep: %s", firstStep);
        if (firstStep != null) {
            firstStep.start(getOwnerActivity(), link.linkValue, listener);
        } else {
            onStepError();
        }
    }

    /**
     * Run a second step dialog if need.
     */
    void runSecondStep(AuthConfig.Link link, OpeResultListener listener) {
        if (cancelled) {
            return;
        }
        if (link == null) {
            onStepError();
            return;
        }

        // Same flow as runFirstStep but with its own cached step, so the two links can use
        // different step types.
        if (secondStep == null) {
            secondStep = AuthStep.createStep(link);
        }

        Logger.debug("///=== Authenticate use secondStep: %s", secondStep);
        if (secondStep != null) {
            secondStep.start(getOwnerActivity(), link.linkValue, listener);
        } else {
            onStepError();
        }
    }

    protected void onDeny() {
        finishWithResId(52, DisplayUtils.stringId("m4399_ope_auth_logic_deny"));
    }

    /**
     * Shows btn.name when btn is present and hides the widget otherwise. A missing widget is
     * ignored.
     */
    void bindButton(int widget, AuthConfig.Btn btn) {
        TextView button = (TextView) findViewById(widget);
        if (button == null) {
            return;
        }

        if (btn != null) {
            button.setVisibility(View.VISIBLE);
            button.setText(btn.name);
        } else {
            button.setVisibility(View.GONE);
        }
    }
}
