/*
 * Shows a confirm dialog unless a stored flag says the player already agreed, and reports the
 * choice to the listener. Only agreeing writes the flag to Prefs. A stored yes skips the dialog on
 * every later request, while a no leaves nothing stored. The single shared instance holds no state
 * of its own.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Asks the player once to agree to the privacy policy, and remembers the answer. Agreeing answers
 * OK; declining answers BAD and is asked again next time.
 */
public final class PrivacyConsent {
    private static final String KEY_AGREED = "PrivacyConsent.KEY_AGREED";
    private static final PrivacyConsent INSTANCE = new PrivacyConsent();

    public static PrivacyConsent getInstance() {
        return INSTANCE;
    }

    public void request(Activity activity, final Callback<Void> listener) {
        // A stored agreement answers at once, on the caller's thread, without any dialog.
        if (Prefs.getBoolean(KEY_AGREED, false)) {
            listener.onResult(AlResult.OK);
            return;
        }

        // With cancelable set to false, the answer comes from one of the two buttons.
        new ConfirmDialog(activity, new AbsDialog.Options()
                .cancelable(false)
                .title(DisplayUtils.getString("m4399_ope_privacy_title"))
                .message(DisplayUtils.getString("m4399_ope_privacy_message"))
                .negative(DisplayUtils.getString("m4399_ope_privacy_decline"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onResult(AlResult.BAD);
                    }
                })
                .positive(DisplayUtils.getString("m4399_ope_privacy_agree"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is saved before the listener runs, so a request made from
                        // inside the listener already skips the dialog.
                        Prefs.putBoolean(KEY_AGREED, true);
                        dialog.dismiss();
                        listener.onResult(AlResult.OK);
                    }
                })).show();
    }
}
