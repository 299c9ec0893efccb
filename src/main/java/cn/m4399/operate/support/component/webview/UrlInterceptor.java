/*
 * Lets a caller take over chosen URLs: shouldInterceptUrl claims a URL, and interceptUrl then
 * handles it.
 */
package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

public interface UrlInterceptor {
    boolean shouldInterceptUrl(String url);

    boolean interceptUrl(WebView view, String url);
}
