/*
 * Shows a full-screen web page for phone binding and relays its outcome. The page calls onResult
 * on the object registered as bindPhoneCallback. Code 1 is ignored. Any other code stores the
 * description and dismisses the dialog, with 2 setting 50 and marking the phone bound. On dismiss
 * the StPhone running flag is cleared, and PhoneDismissListener hands the stored code and message
 * to the listener.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * The phone bind dialog.
 *
 * <p>
 *     开启一个全屏的、可以绑定手机号的页面（由 H5 实现）。接受回调，并转发给需要使用的地方，
 *     开启 {@link PhoneDismissListener}，监听自身关闭事件
 * </p>
 */
class PhoneBindDialog extends HtmlFullScreenDialog {
    final OpeResultListener listener;
    final AuthStep.StPhone stPhone;
    /**
     * Changes only when the page reports 2 (set to 50) or -2 (kept at 55). Closing the page any
     * other way reports 55 with an empty message.
     */
    int resultCode = 55;
    String resultMessage = "";

    PhoneBindDialog(
            AuthStep.StPhone stPhone, Activity activity,
            String path, int layerType, AbsDialog.Options options, OpeResultListener listener) {
        super(activity, path, layerType, options);
        this.stPhone = stPhone;
        this.listener = listener;
    }

    @Override
    protected void initView() {
        super.initView();

        // The page reaches this object by that JavaScript name.
        this.webView.addJsInterface(new JsInterface(), "bindPhoneCallback");
        setOnDismissListener(new PhoneDismissListener(this));
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Cleared on every dismissal after super.dismiss, so StPhone can be started again.
        stPhone.running = false;
    }

    /**
     * 用于 html 与原生 Android 程序交互
     *
     */
    @Keep
    class JsInterface{
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void onResult(int code, String description) {
            Logger.debug("///=== Authentication after phone: %d, %s", code, description);

            switch (code) {
                case 1:
                    break;
                case 2:
                    resultCode = 50;
                    // Updates the cached user's phoneBound field to 2.
                    ActivityProvider.getInstance().currentUser().phoneBound = 2;
                    break;
                case -2:
                    resultCode = 55;
                    break;
            }

            if (code == 1) {
                return;
            }

            resultMessage = description;

            dismiss();
        }
    }
}
