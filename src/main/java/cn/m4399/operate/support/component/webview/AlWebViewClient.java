/*
 * Routes a WebView's navigation and load events for one AlWebView. Links are checked in a fixed
 * order: sms links open the messaging app, ".apk" links go to a downloader, then the caller's URL
 * interceptors, and otherwise the WebView loads normally. Each page start arms a 30 second
 * TimeoutWatcher, which onPageFinished disarms. The watcher reports a timeout only if that same
 * URL is still the current page. Main-frame load errors replace the page with about:blank and pass
 * a localized message to the view's ErrorCallback.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.Downloader;
import cn.m4399.operate.support.ActivityStateUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ToastUtils;

@SuppressWarnings("deprecation")
public class AlWebViewClient extends WebViewClient {
    private AlWebView alWebView;
    private UrlInterceptor[] interceptors;
    /**
     * Set from the return value of the interceptor that handled a URL. While it is true,
     * interceptors are skipped until setInterceptors resets it.
     */
    private boolean interceptHandled;
    /**
     * Becomes null once any interceptor handles a URL or release runs, and from then on no
     * timeouts are armed.
     */
    private TimeoutWatcher timeoutWatcher;
    private static final long timeoutMillis = 30 * 1000;
    /**
     * URL from the latest onPageStarted; the watcher compares its pending URL with this value.
     */
    private String currentUrl;
    private Context context;

    protected AlWebViewClient(Context context, AlWebView alWebView) {
        this.alWebView = alWebView;
        this.context = context;
        timeoutWatcher = new TimeoutWatcher();
    }

    /**
     * A handler to handle timeout.
     */
    private class TimeoutWatcher implements Runnable {
        /**
         * Posts on the main looper, so run executes on the UI thread, where the WebView may be
         * touched.
         */
        private final Handler handler;
        private String pendingUrl;

        private TimeoutWatcher() {
            handler = new Handler(Looper.getMainLooper());
        }

        void cancel() {
            // Emptying pendingUrl makes any run already queued do nothing, and removing all
            // callbacks drops queued runs entirely.
            pendingUrl = "";
            handler.removeCallbacksAndMessages(null);
        }

        /**
         * Re-arming drops the earlier post, so only the latest started page has a timeout pending.
         */
        void start(String url) {
            handler.removeCallbacks(this);
            pendingUrl = url;
            handler.postDelayed(this, timeoutMillis);
        }

        @Override
        public void run() {
            // Fires only if no finish has cleared the URL and no newer page has started. For
            // example, if page A starts and page B starts before 30 s pass, currentUrl is B and
            // the watcher armed for A does nothing.
            if (!TextUtils.isEmpty(pendingUrl) && pendingUrl.equals(currentUrl) && alWebView.errorCallback != null) {
                // Halt time consuming progress first.
                alWebView.stopLoading();
                // Prompt page error after stopping loading.
                alWebView.errorCallback.onError(pendingUrl,
                        DisplayUtils.getString(DisplayUtils.stringId("m4399_network_error_timeout")));
            }
        }
    }

    /**
     * The part after the first colon becomes the recipient. For example, "sms:12345" and
     * "smsto:12345" both open "smsto:12345", and anything after a second colon is dropped. A URL
     * without a colon is not handled.
     */
    private boolean handleSms(String url) {
        if (url.startsWith("sms")) {
            String[] parts = url.split(":");
            if (parts.length >= 2) {
                String sms = parts[1];
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("smsto:" + sms));
                ToastUtils.startIntent(intent);

                return true;
            }
        }

        return false;
    }

    private boolean handleApk(WebView view, String url) {
        // The match is on the URL ending only, so a query string after ".apk" is not treated as a
        // package download.
        if (url.endsWith(".apk")) {
            view.stopLoading();
            if (alWebView.downloader != null) {
                alWebView.downloader.download(url);
            } else {
                new Downloader().download(url);
            }

            return true;
        }

        return false;
    }

    /**
     * Only the first interceptor that claims the URL runs. The method returns true even when
     * interceptUrl returns false, so the WebView does not load that URL either way.
     */
    private boolean handleInterceptors(WebView view, String url) {
        if (interceptors != null && interceptors.length > 0 && !interceptHandled) {
            for (UrlInterceptor interceptor : interceptors) {
                if (interceptor != null && interceptor.shouldInterceptUrl(url)) {
                    // Halt time consuming progress first.
                    view.stopLoading();

                    // Stops the timeout for good, so an intercepted navigation never later reports
                    // a timeout.
                    if (timeoutWatcher != null) {
                        timeoutWatcher.cancel();
                        timeoutWatcher = null;
                    }

                    // Always delegate only one interceptor.
                    interceptHandled = interceptor.interceptUrl(view, url);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * desc must not be null. When there is no network, the result is the no-connection message.
     * Otherwise "net::ERR_INTERNET_DISCONNECTED" maps to no-connection, "net::ERR_TIMED_OUT" maps
     * to timeout, and anything else maps to the general network error.
     */
    private String networkErrorMessage(String desc) {
        if (!ActivityStateUtils.isNetworkAvailable()) {
            return DisplayUtils.getString(DisplayUtils.stringId("m4399_network_error_no_connection"));
        }

        String errorDesc = desc.toUpperCase();
        if (errorDesc.contains("INTERNET_DISCONNECTED")) {
            return DisplayUtils.getString(DisplayUtils.stringId("m4399_network_error_no_connection"));
        } else if (errorDesc.contains("TIMED_OUT")) {
            return DisplayUtils.getString(DisplayUtils.stringId("m4399_network_error_timeout"));
        }

        return DisplayUtils.getString(DisplayUtils.stringId("m4399_network_error_normal"));
    }

    void release() {
        interceptors = null;
        if (timeoutWatcher != null) {
            timeoutWatcher.cancel();
            timeoutWatcher = null;
        }
        // After release, callbacks that read alWebView would fail, which is why AlWebView swaps in
        // plain clients before calling this.
        alWebView = null;
        context = null;
    }

    void setInterceptors(UrlInterceptor... interceptors) {
        // Clear intercepted status when changing interceptors
        this.interceptors = interceptors;
        interceptHandled = false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.debug("******  shouldOverrideUrlLoading: %s", url);

        // Short-circuit order matters: an sms URL ending in ".apk" is treated as sms, and
        // interceptors see only URLs that are neither sms nor ".apk".
        return handleSms(url) ||
                handleApk(view, url) ||
                handleInterceptors(view, url) || super.shouldOverrideUrlLoading(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Uses the app's recorded SDK level. Below Lollipop, this overload falls straight back to
        // the default decision.
        if (DeviceInfo.sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();
            Logger.debug("++++++  shouldOverrideUrlLoading: %s", url);

            return handleSms(url) ||
                    handleApk(view, url) ||
                    handleInterceptors(view, url) || super.shouldOverrideUrlLoading(view, request);
        }

        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.debug(">>>>>>  onPageStarted : %s", url);
        // Recorded before interceptors run, so a timeout armed for an earlier page sees that a
        // newer page has started.
        currentUrl = url;

        // An intercepted page start arms no timeout.
        if (handleInterceptors(view, url)) {
            return;
        }

        if (timeoutWatcher != null) {
            timeoutWatcher.start(url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.debug("++++++  onPageFinished: %s", url);

        if (!view.getSettings().getLoadsImagesAutomatically()) {
            view.getSettings().setLoadsImagesAutomatically(true);
        }

        if (timeoutWatcher != null) {
            // Only empties the pending URL, leaving the post queued; when it fires, run sees the
            // empty string and does nothing.
            timeoutWatcher.pendingUrl = "";
        }

        view.requestFocus();
        // Clear history once the originally loaded page has finished.
        if (url.equals(alWebView.loadedUrl)) {
            view.clearHistory();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String failingUrl = request.getUrl().toString();
            String errorDesc = error.getDescription().toString();
            Logger.debug("======  onReceivedError: %s, %s", errorDesc, failingUrl);

            // A failing URL that an interceptor claims is handled there instead of being reported
            // as an error.
            if (handleInterceptors(view, failingUrl)) {
                return;
            }

            // These four error descriptions are ignored and produce no error report and no blank
            // page.
            if (errorDesc.equals("net::ERR_FAILED")) {
                return;
            }

            if (errorDesc.equals("net::ERR_NAME_NOT_RESOLVED")) {
                return;
            }

            if (errorDesc.equals("net::ERR_CONNECTION_ABORTED")) {
                return;
            }

            if (errorDesc.equals("net::ERR_UNKNOWN_URL_SCHEME")) {
                return;
            }

            // Only main-frame failures are reported. Subresource errors such as a missing image
            // leave the page as it is.
            if (alWebView.errorCallback != null && request.isForMainFrame()) {
                // Loading the blank page first stops the failed page, and canGoBack refuses that
                // URL afterwards.
                view.loadUrl(AlWebView.ABOUT_BLANK);
                alWebView.errorCallback.onError(failingUrl, networkErrorMessage(errorDesc));
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Below M this older overload reports errors. From M on, only the request-based overload
        // above acts, so each error is handled once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.debug("======  onReceivedError: %s, %s", description, failingUrl);

            if (handleInterceptors(view, failingUrl)) {
                return;
            }

            if (alWebView.errorCallback != null) {
                view.loadUrl(AlWebView.ABOUT_BLANK);
                alWebView.errorCallback.onError(failingUrl, networkErrorMessage(description));
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only logs. HTTP error statuses are not reported to the ErrorCallback.
            Logger.debug("======  onReceivedHttpError: %s,, %s, %s",
                    request.getUrl(), request.getRequestHeaders(), errorResponse.getStatusCode());
        }

        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
        Logger.debug("======  onReceivedSslError: %s", error);
        // Logs and then takes the default WebViewClient behaviour, which cancels the load.
        super.onReceivedSslError(view, handler, error);
    }
}
