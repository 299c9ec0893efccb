/*
 * Decides after a login whether to offer the bind-phone page, going by the user that
 * ActivityProvider holds at the moment. The bound check runs before the activity check, so a bound
 * user passes even when the activity is gone. Both dialog buttons dismiss the dialog and answer
 * OK. The only BAD answer comes from an inactive activity.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityStateUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * The bind-phone step of a login. A user with a bound phone goes on at once; any other is offered
 * the bind-phone page, and goes on whether they open it or skip it. A login whose activity is gone
 * stops here.
 */
final class LoginBindPhone {
    private static final String BIND_PHONE_URL = "https://m.gameapi.example/openapiv2/bind-phone.html?state=";
    /**
     * The phoneBound value that marks a bound phone. Any other value, including 0, gets the offer.
     */
    static final int PHONE_BOUND = 2;

    private LoginBindPhone() {
    }

    static void start(final Activity activity, final Callback<Void> callback) {
        // The user is read once, and its state is kept for the page URL that the bind button
        // builds later.
        final UserModel user = ActivityProvider.getInstance().currentUser();
        if (user.phoneBound == PHONE_BOUND) {
            callback.onResult(AlResult.OK);
            return;
        }
        // The dialog needs a live activity, so a finished one ends the step with BAD instead of
        // showing it.
        if (!ActivityStateUtils.isActive(activity)) {
            callback.onResult(AlResult.BAD);
            return;
        }

        new ConfirmDialog(activity, new AbsDialog.Options()
                .cancelable(false)
                .message(DisplayUtils.getString("m4399_ope_login_bind_phone_message"))
                .negative(DisplayUtils.getString("m4399_ope_login_bind_phone_skip"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onResult(AlResult.OK);
                    }
                })
                .positive(DisplayUtils.getString("m4399_ope_login_bind_phone_bind"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        HtmlFragment.builder()
                                .title(DisplayUtils.stringId("m4399_ope_login_bind_phone_bind"))
                                .url(BIND_PHONE_URL + user.state)
                                .start(activity, OperateActivity.class);
                        // OK is answered as soon as the page starts, not when the player leaves
                        // it, so the login goes on while the page is open.
                        callback.onResult(AlResult.OK);
                    }
                })).show();
    }
}
