/*
 * Holds the context of one one-key login attempt and acts on its availability check. When one-key
 * login is available, it fetches the one-key info and lets OnekeyResultCallback show the one-key
 * screen. Otherwise it falls back to probing the model's web login URLs. OnekeyResultCallback and
 * WebLinkClickListener read its fields.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

class OnekeyCheckCallback implements Callback<Void> {
    final LoginManager manager;
    final OnekeyLogin onekey;
    final Activity activity;
    final Dialog dialog;
    final OauthModel model;
    final OauthRequest request;

    OnekeyCheckCallback(LoginManager manager, OnekeyLogin onekey, Activity activity, Dialog dialog, OauthModel model, OauthRequest request) {
        this.manager = manager;
        this.onekey = onekey;
        this.activity = activity;
        this.dialog = dialog;
        this.model = model;
        this.request = request;
    }

    /**
     * Each link opens its URL as the login web page through LoginManager.openLoginWeb.
     */
    View.OnClickListener createLinkListener(String url) {
        return new WebLinkClickListener(this, url);
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            onekey.fetchInfo(new OnekeyResultCallback(this));
        } else {
            manager.validateWebUrls(activity, dialog,
                    model.webMainUrl,
                    model.webBackupUrl,
                    request);
        }
    }
}
