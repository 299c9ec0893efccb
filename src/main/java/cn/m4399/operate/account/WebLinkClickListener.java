/*
 * Opens the chosen URL as the login web page, then finishes the activity that hosts the clicked
 * view when its context is an Activity, which closes the one-key screen.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.view.View;

class WebLinkClickListener implements View.OnClickListener {
    final OnekeyCheckCallback checkCallback;
    final String url;

    WebLinkClickListener(OnekeyCheckCallback checkCallback, String url) {
        this.checkCallback = checkCallback;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        this.checkCallback.manager.openLoginWeb(this.checkCallback.activity, this.url);
        if (v.getContext() instanceof Activity) {
            ((Activity) v.getContext()).finish();
        }
    }
}
