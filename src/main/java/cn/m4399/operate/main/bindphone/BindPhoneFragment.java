/*
 * Full-screen web page for binding a phone, which reports its outcome through the listener that
 * BindPhoneFlow stored on ActivityProvider. The page sets the result over the JavaScript bridge,
 * and the listener hears it once, when the fragment is destroyed.
 */
package cn.m4399.operate.main.bindphone;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.support.DisplayUtils;

public class BindPhoneFragment extends HtmlFullScreenFragment {
    static final int CODE_ALREADY_BOUND = 201;

    private static final int STATE_UNSET = -2;
    private static final int STATE_CANCELED = 1;
    private static final int STATE_BOUND = 2;

    /**
     * Stays STATE_UNSET until the page calls onResult or result; leaving before that is reported
     * as code 1 with the default cancel message.
     */
    private int resultCode = STATE_UNSET;
    private String resultMessage = DisplayUtils.getString(DisplayUtils.stringId("m4399_ope_bind_phone_cancel_bind"));

    @Override
    public void onDestroy() {
        OpeResultListener listener = ActivityProvider.getInstance().resultListener();
        // Page codes 1 and 2 are both reported as 0 with the page's message, so result(2, msg)
        // followed by leaving gives onResult(0, msg); any other page code is passed on unchanged.
        if (resultCode == STATE_UNSET) {
            listener.onResult(STATE_CANCELED, resultMessage);
        } else if (resultCode == STATE_CANCELED || resultCode == STATE_BOUND) {
            listener.onResult(0, resultMessage);
        } else {
            listener.onResult(resultCode, resultMessage);
        }

        // Undoes the portrait lock set in onViewCreated.
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // exposes this fragment to the h5 bind phone page
        htmlView.addJsInterface(this, "bindPhoneCallback");
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onViewCreated(view, savedInstanceState);
    }

    @JavascriptInterface
    @Keep
    public void onResult(int code, String message) {
        resultCode = code;
        resultMessage = message;
        // Records the outcome and closes the page; result below records it without closing, so
        // that outcome is reported only when the fragment is later destroyed.
        close();
    }

    @JavascriptInterface
    @Keep
    public void result(int code, String message) {
        resultCode = code;
        resultMessage = message;
    }
}
