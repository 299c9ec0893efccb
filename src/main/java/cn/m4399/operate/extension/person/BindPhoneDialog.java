package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenDialog;

/**
 * The page where the player binds a phone, full screen; it closes when the page gives its result
 * (1 cancelled, 2 bound), which {@link #bindResult} keeps. A forced binding cannot be cancelled.
 */
public class BindPhoneDialog extends HtmlFullScreenDialog {
    /**
     * 0 until the page answers.
     */
    public int bindResult;

    /**
     * @param code handed to the page, when there is one
     */
    public BindPhoneDialog(Activity activity, String url, String code, boolean force) {
        // Without a code the URL is used as it is.
        super(activity, TextUtils.isEmpty(code) ? url
                        : Uri.parse(url).buildUpon().appendQueryParameter("code", code).toString(),
                View.LAYER_TYPE_NONE, new Options().cancelable(!force));
    }

    @Override
    protected void initView() {
        super.initView();
        // The page calls onResult through the name bindPhoneCallback.
        webView.addJsInterface(this, "bindPhoneCallback");
    }

    @Keep
    @JavascriptInterface
    public void onResult(int code, String message) {
        bindResult = code;
        dismiss();
    }
}
