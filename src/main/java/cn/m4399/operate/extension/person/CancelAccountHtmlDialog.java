package cn.m4399.operate.extension.person;

import android.app.Activity;

/**
 * The page where the player cancels the account, in the second panel.
 */
public class CancelAccountHtmlDialog extends ViceDialog {
    /**
     * uid comes before url here, unlike ChangePasswordDialog; the close button is shown.
     */
    public CancelAccountHtmlDialog(Activity activity, String uid, String url, boolean hasMobile) {
        super(activity, forAccount(url, uid, hasMobile), true);
    }
}
