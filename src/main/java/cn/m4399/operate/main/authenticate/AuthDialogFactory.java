/*
 * Builds the authentication dialog that matches an AuthConfig's resultType, each kind a
 * LogicDialog subclass that binds its buttons to the first and second steps the base class runs.
 * The And kind runs step two after step one through separate listener classes, the Or kind lets
 * each of two buttons run one step, the Unary kind runs only step one, and the auditing kind runs
 * no step. A resultType that matches none of these yields a plain confirm dialog that reports code
 * 57 when dismissed.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ToastUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class AuthDialogFactory {
    private static class OrAuthDialog extends LogicDialog {

        public OrAuthDialog(@NonNull Activity ctx, AuthConfig config, OpeResultListener l) {
            super(ctx, config, l);
        }

        /**
         * Binds the optional second button to config.otherLink; when that link exists, the main
         * button's top margin is set to 4dp, and only if its layout params support margins.
         */
        private void setupButtons() {
            bindButton(DisplayUtils.resourceId("m4399_ope_auth_logic_other_btn"), config.otherLink);

            if (config.otherLink != null) {
                //有第二个按钮的时候需要重新设置第一个按钮的上边距。
                TextView mainButton = (TextView) findViewById(DisplayUtils.resourceId("m4399_ope_auth_logic_main_btn"));
                ViewGroup.LayoutParams layoutParams = mainButton.getLayoutParams();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
                    params.topMargin = DisplayUtils.dp(4.0F);
                    mainButton.setLayoutParams(params);
                }
            }

            //和第二个步骤关联
            bindClick(DisplayUtils.resourceId("m4399_ope_auth_logic_other_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The second button runs the base class's second step straight away with the
                    // other link's first link, so in this dialog step two does not wait for step
                    // one.
                    OrAuthDialog.this.runSecondStep(config.otherLink.firstLink, createResultListener());
                }
            });
        }

        /**
         * Each click gets a fresh listener, and both buttons share its handling: 50 and 54 finish
         * the dialog with that code and message, 55 keeps it open silently, and any other code is
         * shown as a toast.
         */
        private OpeResultListener createResultListener() {
            return new OpeResultListener() {
                @Override
                public void onResult(int code, @Nullable String msg) {
                    Logger.e("///=== OrDialog AuthStep: %s, %s", code, msg);
                    if (code == 50) {
                        OrAuthDialog.this.finish(code, msg);
                    } else if (code == 54) {
                        OrAuthDialog.this.finish(code, msg);
                    } else if (code != 55) {
                        ToastUtils.show(msg);
                    }
                }
            };

        }

        @Override
        protected void setupContent() {
            // Base setup runs first, then the second button is bound, then the main button is tied
            // to step one.
            super.setupContent();
            setupButtons();

            //和第一个步骤关联。
            bindClick(DisplayUtils.resourceId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrAuthDialog.this.runFirstStep(config.mainButton.firstLink, createResultListener());
                }
            });
        }
    }

    static class AndAuthDialog extends LogicDialog {

        public AndAuthDialog(@NonNull Activity ctx, AuthConfig config, OpeResultListener l) {
            super(ctx, config, l);
        }

        @Override
        protected void setupContent() {
            super.setupContent();

            //关联的动作放在第一个步骤结束时候。
            bindClick(DisplayUtils.resourceId("m4399_ope_auth_logic_main_btn"), new AndFirstStepClickListener(this));
        }
    }

    static class UnaryAuthDialog extends LogicDialog {

        public UnaryAuthDialog(@NonNull Activity ctx, AuthConfig config, OpeResultListener l) {
            super(ctx, config, l);
        }

        @Override
        protected void setupContent() {
            super.setupContent();

            //一元的就默认只有一个按钮。
            bindClick(DisplayUtils.resourceId("m4399_ope_auth_logic_main_btn"), new UnaryFirstStepClickListener(this));
        }
    }

    private static class AuditingAuthDialog extends LogicDialog {

        public AuditingAuthDialog(@NonNull Activity ctx, AuthConfig c, OpeResultListener l) {
            super(ctx, c, l);
        }

        @Override
        protected void setupContent() {
            super.setupContent();

            // The main button and onDeny both end the dialog with code 54 and the auditing string,
            // so accepting and denying report the same result.
            bindClick(DisplayUtils.resourceId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithResId(54,
                            DisplayUtils.stringId("m4399_ope_auth_logic_auditing"));
                }
            });
        }

        @Override
        protected void onDeny() {
            finishWithResId(54,
                    DisplayUtils.stringId("m4399_ope_auth_logic_auditing"));
        }
    }

    /**
     * Checks run in order and pick the dialog by resultType; for example, STATUS_REVIEW gives a
     * UnaryAuthDialog, and a value equal to none of the four constants falls through to the
     * missing-config dialog.
     */
    static AbsDialog createDialog(Activity ctx, AuthConfig c, OpeResultListener l) {
        if (c.resultType == AuthConfig.STATUS_THIRD) {
            return new AndAuthDialog(ctx, c, l);
        }

        if (c.resultType == AuthConfig.STATUS_UNKNOWN) {
            return new OrAuthDialog(ctx, c, l);
        }

        if (c.resultType == AuthConfig.STATUS_REVIEW) {
            return new UnaryAuthDialog(ctx, c, l);
        }

        if (c.resultType == AuthConfig.STATUS_OK) {
            return new AuditingAuthDialog(ctx, c, l);
        }

        return createMissConfigDialog(ctx, l);
    }

    /**
     * Shows a confirm dialog with the missing-config message; the listener gets code 57 and that
     * message from the dismiss callback, so it fires however the dialog is closed.
     */
    private static AbsDialog createMissConfigDialog(Activity ctx, final OpeResultListener l) {
        AbsDialog dialog = new ConfirmDialog(ctx,
                new AbsDialog.Options()
                        .message(DisplayUtils.stringId("m4399_ope_auth_logic_miss_config")));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                l.onResult(57,
                        DisplayUtils.getString(DisplayUtils.stringId("m4399_ope_auth_logic_miss_config")));
            }
        });
        return dialog;
    }
}
