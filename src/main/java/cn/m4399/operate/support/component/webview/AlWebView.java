/*
 * Wraps a WebView inflated from a layout together with a progress bar, and sets up its settings,
 * user agent, back-key handling and client objects. loadPage records the start URL, the error
 * callback and the URL interceptors. AlWebViewClient and AlWebChromeClient read these fields back
 * to report failed loads and to clear history. callJsMethod and evaluateJs push calls into the
 * page, and addJsInterface exposes Java objects to it. release, which also runs on detach, swaps
 * in plain clients and drops the callback, so the view should not load pages afterwards.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import cn.m4399.operate.Downloader;
import cn.m4399.operate.support.ActivityStateUtils;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.component.progress.SmoothProgressBar;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class AlWebView extends RelativeLayout {
    public static final String ABOUT_BLANK = "about:blank";
    private WebView webView;
    private AlWebViewClient webViewClient;
    /**
     * Start URL of the last loadPage call. It is compared with page URLs to decide when history is
     * cleared and when canGoBack refuses.
     */
    String loadedUrl;
    /**
     * Read by both client classes to report load errors, timeouts and error-titled pages. It is
     * null until loadPage is called and again after release.
     */
    ErrorCallback errorCallback;
    /**
     * Used by AlWebViewClient when a link ends in ".apk"; when it is null, a fresh Downloader is
     * used instead.
     */
    Downloader downloader;

    public AlWebView(Context context) {
        super(context);
        init(context);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(DisplayUtils.layoutId("m4399_ope_support_webview_layout"), this);

        initWebView();
    }

    private void initWebView() {
        // The WebView must exist in the inflated layout under this id, because every other method
        // dereferences it.
        webView = (WebView) findViewById(DisplayUtils.resourceId("m4399_native_webview"));

        webView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back steps through the page history only when there is history and a network.
                // Otherwise the event is not consumed, so the host can handle Back.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (webView.canGoBack() && ActivityStateUtils.isNetworkAvailable()) {
                        webView.goBack();
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // The client keeps a reference to this view so it can read loadedUrl, errorCallback and
        // downloader.
        webViewClient = new AlWebViewClient(getContext(), this);
        webView.setWebViewClient(webViewClient);

        webView.setWebChromeClient(new AlWebChromeClient(this));

        configureSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);

        webSettings.setDomStorageEnabled(true);

        webSettings.setUseWideViewPort(true);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSavePassword(false);

        webSettings.setSaveFormData(false);

        webSettings.setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Images are not auto-loaded below KitKat; AlWebViewClient.onPageFinished turns
        // auto-loading back on once a page finishes.
        webSettings.setLoadsImagesAutomatically(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);

        // Runs last, after all other settings, so it appends to the WebView's default user agent
        // string.
        appendUserAgent(AppConfig.getInstance().userAgent);
    }

    public void resume() {
        webView.onResume();
    }

    public void pause() {
        webView.onPause();
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Interceptors replace any previous set and reset the client's handled flag, so a new page can
     * be intercepted again.
     */
    public void loadPage(String url, ErrorCallback errorCallback, UrlInterceptor... interceptors) {
        loadedUrl = url;
        this.errorCallback = errorCallback;
        webViewClient.setInterceptors(interceptors);
        // An empty header map makes this the same as the overload below with no extra headers.
        webView.loadUrl(url, new HashMap<String, String>());
    }

    public void loadPage(String url, Map<String, String> headers, ErrorCallback errorCallback,
                         UrlInterceptor... interceptors) {
        loadedUrl = url;
        this.errorCallback = errorCallback;
        webViewClient.setInterceptors(interceptors);
        webView.loadUrl(url, headers);
    }

    /**
     * loadUrl returns before the page loads, so the history clear is deferred by one second
     * instead of being done right away.
     */
    public void loadUrlAndClearHistory(String url) {
        webView.loadUrl(url);
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        }, 1000);
    }

    @NonNull
    public String getUrl() {
        return webView.getUrl();
    }

    public void setDownloader(Downloader downloader) {
        // The same object serves as the WebView's download listener and, through the field, as the
        // handler for ".apk" links.
        webView.setDownloadListener(downloader);
        this.downloader = downloader;
    }

    public void setTransparentBackground() {
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void allowMediaAutoPlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }


    /**
     * Server-side JavaScript can access the object.
     * The name should match the JavaScript, which one receives and handles the message.
     *
     * @param clientImpl Implementation of JS interface.
     * @param name       JS object name.
     */
    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJsInterface(Object clientImpl, String name) {
        webView.addJavascriptInterface(clientImpl, name);
    }

    /**
     * Call Client-side callback function.
     */
    public void callJsMethod(String method, Object... parameters) {
        // Builds a javascript: URL that calls a function on window. For example, ("onPay", "ok",
        // 3, null) becomes "javascript:window.onPay('ok',3,undefined);".
        StringBuilder paramsBuilder = new StringBuilder();
        String jsUrl;
        String format = "javascript:window.%s(%s);";
        if (parameters != null && parameters.length > 0) {
            for (Object item : parameters) {
                // Null becomes the literal undefined, strings are wrapped in single quotes, and
                // any other object is added through its toString form.
                if (null == item) {
                    item = "undefined";
                } else if (item instanceof String) {
                    item = "'" + item + "'";
                }
                if (paramsBuilder.length() > 0) {
                    paramsBuilder.append(",").append(item);
                } else {
                    paramsBuilder.append(item);
                }
            }
            jsUrl = String.format(format, method, paramsBuilder);
        } else {
            // A null or empty argument list produces a call with no arguments, for example
            // "javascript:window.onPay();".
            jsUrl = String.format("javascript:window.%s();", method);
        }
        Logger.debug("invoke js method: %s", jsUrl);
        webView.loadUrl(jsUrl);
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    public void evaluateJs(@NonNull String script, @Nullable ValueCallback<String> resultCallback) {
        webView.evaluateJavascript(script, resultCallback);
    }

    public void setWebViewClient(AlWebViewClient webViewClient) {
        this.webViewClient = webViewClient;
        webView.setWebViewClient(webViewClient);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    /**
     * currUrl must not be null. Going back is refused on the blank page shown after an error and
     * on the start page, so Back cannot return to pages before loadPage.
     */
    public boolean canGoBack(String currUrl) {
        return !currUrl.equals(ABOUT_BLANK) && !currUrl.equals(loadedUrl) && webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void appendUserAgent(String userAgent) {
        if (!TextUtils.isEmpty(userAgent)) {
            String originalUa = webView.getSettings().getUserAgentString();
            // The suffix is joined with one space, so "Base/1.0" plus "Extra/2" gives "Base/1.0
            // Extra/2". An empty original gives just the suffix, and an empty suffix changes
            // nothing.
            String afterUa = (TextUtils.isEmpty(originalUa) ? "" : originalUa + " ") + userAgent;
            webView.getSettings().setUserAgentString(afterUa);
        }
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    /**
     * Clear history, cache, cookies, and form data.
     */
    public void clearData() {
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        // Cookies are process-wide through CookieManager, so this clears them for every WebView in
        // the app, not only this one.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releasing on detach means a view removed and re-added keeps plain clients and loses its
        // error reporting.
        release();
    }

    public void release() {
        // Plain clients stop further callbacks from reaching the released client and this view's
        // fields.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        if (webViewClient != null) {
            webViewClient.release();
            webViewClient = null;
        }
        errorCallback = null;
    }

    /**
     * Detects error pages by their title and drives the progress bar from load progress.
     */
    public static class AlWebChromeClient extends WebChromeClient {
        private String[] mErrorTitle;
        private final AlWebView mAlWebView;

        public AlWebChromeClient(AlWebView alWebView) {
            mAlWebView = alWebView;
        }

        /**
         * Loads the error-title string array once and caches it for later calls.
         */
        private String[] errorTitles() {
            if (mErrorTitle == null) {
                mErrorTitle = DisplayUtils.resources().getStringArray(DisplayUtils.arrayId("m4399_webview_error_titles"));
            }

            return mErrorTitle;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            Logger.debug("onReceivedTitle: %s, %s", title, mAlWebView.loadedUrl);

            ErrorCallback errorCallback = mAlWebView.errorCallback;
            // Without a callback or a title there is nothing to report, so title matching is
            // skipped.
            if (errorCallback == null || title == null) {
                return;
            }

            // Uses a substring match: the first error title found inside the page title triggers a
            // single report, and the loop stops.
            for (String errTitle : errorTitles()) {
                if (title.contains(errTitle)) {
                    errorCallback.onError(mAlWebView.loadedUrl, title);

                    // Stop JS of the current page.
                    view.loadUrl(ABOUT_BLANK);
                    break;
                }
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar is looked up on each progress update, so the inflated layout must contain it
            // under this id.
            SmoothProgressBar progressBar =
                    (SmoothProgressBar) mAlWebView.findViewById(DisplayUtils.resourceId("m4399_smooth_progress_bar"));
            progressBar.changeProgress(newProgress, true);
            super.onProgressChanged(view, newProgress);
        }
    }
}
