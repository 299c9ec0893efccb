/*
 * Builds the phone-binding dialog on the owner's activity from the url, code and force flag passed
 * in from JS, then shows it.
 */
package cn.m4399.operate.extension.index;

import cn.m4399.operate.extension.person.BindPhoneDialog;

class BindPhoneRunnable implements Runnable {
    final String url;
    final String code;
    final boolean force;
    final UserCenterJsInterface owner;

    BindPhoneRunnable(UserCenterJsInterface owner, String url, String code, boolean force) {
        this.owner = owner;
        this.url = url;
        this.code = code;
        this.force = force;
    }

    @Override
    public void run() {
        BindPhoneDialog bindPhoneDialog = new BindPhoneDialog(owner.activity, url, code, force);

        // The dismiss listener is attached before show() so every dismissal is seen, however the
        // dialog closes, and can trigger the page refresh.
        bindPhoneDialog.setOnDismissListener(new BindPhoneDismissListener(this, bindPhoneDialog));

        bindPhoneDialog.show();
    }
}
