package cn.m4399.operate.account;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Ends what the login pages keep: their cookies, so the next web login asks again.
 */
final class LogoutHandler {
    private LogoutHandler() {
    }

    @SuppressWarnings("deprecation")
    static void onLogout(Context context) {
        // From Lollipop the cookie manager clears on its own; earlier versions need the sync
        // manager created before cookies can be removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieSyncManager.createInstance(context);
            CookieManager.getInstance().removeAllCookie();
        }
    }
}
