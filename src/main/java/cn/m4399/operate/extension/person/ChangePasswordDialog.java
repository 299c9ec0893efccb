package cn.m4399.operate.extension.person;

import android.app.Activity;

/**
 * The page where the player changes the password, in the second panel.
 */
public class ChangePasswordDialog extends ViceDialog {
    /**
     * url comes before uid here, unlike CancelAccountHtmlDialog; isMobile goes in as the page's
     * mobile parameter.
     */
    public ChangePasswordDialog(Activity activity, String url, String uid, boolean isMobile) {
        super(activity, forAccount(url, uid, isMobile), true);
    }
}
