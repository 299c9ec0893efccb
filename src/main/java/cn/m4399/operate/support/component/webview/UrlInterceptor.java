package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

import cn.m4399.operate.support.Callback;

public interface UrlInterceptor extends Callback<String> {
    boolean shouldInterceptUrl(String url);

    boolean interceptUrl(WebView view, String url);
}
