/*
 * Turns a link from AuthConfig into a runnable step. createStep picks a phone-binding step for
 * type phone, an ID-card step for idcard, and null for anything else, which LogicDialog treats as
 * a step error. Each step ignores a new start while its previous run is still open, tracked by its
 * running flag. The ID-card step clears that flag when its result arrives, and the phone step
 * clears it when its dialog is dismissed. Results reach the caller through the OpeResultListener
 * passed to start.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * The tools to use the {@link cn.m4399.operate.main.authenticate.AuthConfig.Link}.
 * 用于打开 {@link cn.m4399.operate.main.authenticate.AuthConfig.Link} 中信息
 */
public class AuthStep {
    private static final String ID_CARD_TYPE = "idcard";
    private static final String PHONE_TYPE = "phone";

    /**
     * Returns a new instance on each call, so the running guard only covers repeated starts on one
     * instance, which LogicDialog keeps cached per link slot.
     */
    static Step createStep(AuthConfig.Link link) {
        switch (link.linkType) {
            case PHONE_TYPE:
                return new StPhone();
            case ID_CARD_TYPE:
                return new StIdCard();
            default:
                return null;
        }
    }

    /**
     * One step of the authentication.
     */
    interface Step {
        /**
         * value comes from Link.linkValue and is passed to the page the step opens.
         */
        void start(Activity activity, String value, OpeResultListener listener);
    }

    /**
     * The ID Card Bind step.
     *
     * <p>
     * 		身份证认证，不能多开
     * </p>
     */
    static class StIdCard implements Step {
        /**
         * Set while the bind page is open and cleared in the result callback. A start during that
         * time only logs.
         */
        private boolean running;

        @Override
        public void start(Activity activity, String value, final OpeResultListener listener) {
            ActivityProvider provider = ActivityProvider.getInstance();
            // Already verified, nothing to do
            if (provider.currentUser().validateState == 1) {
                // Reports 50 without opening the page and without setting running.
                listener.onResult(50, DisplayUtils.getString(DisplayUtils.stringId("m4399_ope_auth_logic_passed")));
                return;
            }

            if (running) {
                Logger.info("///===///=== StIdCard already start, ignore this time...");
                return;
            }

            running = true;
            // Opens the bind page with the configured orientation, the real-name title and the
            // link value. The callback below turns the page's outcome into a result code.
            BindIdCardFragment.open(activity,
                    true,
                    // Orientation
                    OperateCenter.getInstance().getConfig().getOrientation(), DisplayUtils.getString(DisplayUtils.stringId("m4399_ope_auth_real_name_title")), value, false, new ResultCallback<Void>() {
                        private String resultMessage = "";
                        private int resultCode = 51;

                        // Reads the user's validateState after the page succeeds. A value of 1
                        // gives 50, 0 gives 51, 2 gives 57, and any other value gives 54. Values 0
                        // and 2 share the rejected text.
                        private void resolveState() {
                            ActivityProvider provider = ActivityProvider.getInstance();
                            int lastState = provider.currentUser().validateState;
                            Logger.debug("***///=== map real name state: %d", lastState);
                            int resId = 0;

                            if (lastState == 1) {
                                resultCode = 50;
                                resId = DisplayUtils.stringId("m4399_ope_auth_logic_passed");
                            } else if (lastState == 0) {
                                resultCode = 51;
                                resId = DisplayUtils.stringId("m4399_ope_auth_logic_rejected");
                            } else if (lastState == 2) {
                                resultCode = 57;
                                resId = DisplayUtils.stringId("m4399_ope_auth_logic_rejected");
                            } else {
                                resultCode = 54;
                                resId = DisplayUtils.stringId("m4399_ope_auth_logic_auditing");
                            }

                            resultMessage = DisplayUtils.getString(resId);
                        }

                        @Override
                        public void onResult(AlResult<Void> r) {
                            Logger.debug("///===/// Authentication after real name: %s", r);

                            if (r.success()) {
                                resolveState();
                                listener.onResult(resultCode, resultMessage);
                            } else if (r.isNetworkError()) {
                                listener.onResult(r.code(), r.message());
                            } else {
                                listener.onResult(55, DisplayUtils.getString(DisplayUtils.stringId("m4399_ope_auth_logic_cancel")));
                            }

                            // Cleared after notifying, so a later start can open the page again.
                            running = false;
                        }
                    });
        }
    }

    /**
     * The Phone Bind Step.
     *
     * <p>
     *     与 {@link StIdCard} 一致，添加 running 限制，不能多开
     * </p>
     */
    static class StPhone implements Step {
        /**
         * Package-visible so that PhoneBindDialog.dismiss can clear it. Unlike StIdCard, this step
         * has no shortcut for a user who is already bound.
         */
        boolean running;

        @Override
        public void start(Activity activity, String value, OpeResultListener listener) {
            if (running) {
                Logger.info("///===///=== StPhone already start, ignore this time...");
                return;
            }

            running = true;
            // The link value is used as the page path, shown with a hardware layer.
            PhoneBindDialog d = new PhoneBindDialog(this,
                    activity, value,
                    View.LAYER_TYPE_HARDWARE,
                    new AbsDialog.Options(),
                    listener);
            // The result reaches listener through PhoneDismissListener once the dialog is
            // dismissed.
            d.show();
        }
    }
}
