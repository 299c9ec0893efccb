/*
 * When the coupon verification dialog reports back, calls onBindPhoneSuccess inside the page's
 * couponIframe through a javascript: URL, without checking the result in rs.
 */
package cn.m4399.operate.extension.index;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class CouponVerifyCallback implements ResultCallback<Void> {
    final CouponVerifyRunnable runnable;

    CouponVerifyCallback(CouponVerifyRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onResult(AlResult<Void> rs) {
        runnable.owner.alWebView.loadUrl("javascript:window.frames['couponIframe']" +
                ".frameElement.contentWindow.opeApi.onBindPhoneSuccess()");
    }
}
