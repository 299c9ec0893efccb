/*
 * Hosts the user center web page in a full-width, hardware-layered HTML dialog and passes native
 * events into it by calling opeApi JavaScript methods on the web view. initView installs the
 * opeNativeApi bridge, whose callback sets pageLoaded; pageLoaded and firstOpenDone together
 * decide when onFirstOpenWindow is sent, either from that callback or from show. show registers
 * the dialog as an observer of ActivityProvider, plus a close receiver, a network listener and, on
 * API 17 and above, a display listener; dismiss releases each of these, so the two must stay
 * paired. onStart and onStop pair session tracking with resuming and pausing the web view.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.JsonModel;
import cn.m4399.operate.LocalState;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.MessageRepository;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityStateUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Observable;
import java.util.Observer;

public class UserCenterDialog extends HtmlDialog implements Observer {
    private final String cid;
    /**
     * When true, show tells the page through opeApi.onChangeScreen right after the dialog appears.
     */
    private final boolean screenChanging;
    /**
     * Set true by the bridge callback and reset to false on a load error; while false, Back
     * dismisses the dialog instead of going to the page.
     */
    private boolean pageLoaded;
    /**
     * While false, onFirstOpenWindow may be sent, from the bridge callback or from show.
     */
    private boolean firstOpenDone;
    private WebViewLifecycleCallbacks sessionTracker;
    private DialogWindowHelper.DisplayListenerAdapter displayListener;
    /**
     * Holds the close receiver registered in show under "userCenter", not a network receiver;
     * dismiss unregisters it.
     */
    private BroadcastReceiver networkReceiver;

    public UserCenterDialog(
            @NonNull Activity parent,
            String entry,
            String cid,
            boolean firstOpenDone,
            boolean screenChanging) {
        super(parent, entry,
                View.LAYER_TYPE_HARDWARE,
                new AbsDialog.Options()
                        .layout(DisplayUtils.layoutId("m4399_ope_uc_dialog"))
                        .width(ViewGroup.LayoutParams.MATCH_PARENT)
                        .animation(DisplayUtils.styleId("m4399.Operate.Anim.New.UserCenterDialog"))
                        .theme(DisplayUtils.styleId("m4399.Operate.UserCenterDialog.Theme"))
                        .cancelable(true));

        // The owner activity must be set here because nearly every method later reads it through
        // getOwnerActivity.
        setOwnerActivity(parent);
        this.cid = cid;
        this.firstOpenDone = firstOpenDone;
        this.screenChanging = screenChanging;
    }

    /**
     * Fetches the latest message and, only on success, shows the message red dot in the page when
     * LocalState has not recorded that message id as seen; a failed fetch leaves the dot
     * unchanged. The chrome client calls this once, when load progress first passes 99.
     */
    private void refreshRedDot() {
        new MessageRepository().fetch(new ResultCallback<JsonModel>() {
            @Override
            public void onResult(AlResult<JsonModel> result) {
                if (!result.success()) {
                    return;
                }

                String messageId = result.data().json().optString("id");
                if (!new LocalState().isMessageSeen(messageId)) {
                    webView.callJsMethod("opeApi.onMSGRedDotVisible");
                }
            }
        });
    }

    /**
     * Treats a touch-down on the web view that lands outside the visible panel as an outside
     * touch. In portrait the panel band is the bottom height pixels; in landscape anything left of
     * the view width minus right counts. Example: width 1000 and right 400 means any x below 600
     * is outside.
     */
    private void setupTouchListener() {
        // Both window metrics are read once, when the listener is installed.
        final int right = DialogWindowHelper.getWindowMetric(getWindow(), "right");
        final int height = DialogWindowHelper.getWindowMetric(getWindow(), "height");

        findViewById(DisplayUtils.resourceId("m4399_native_webview"))
                .setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent m) {
                        if (m.getAction() == MotionEvent.ACTION_DOWN) {
                            int x = (int) m.getX();
                            int y = (int) m.getY();
                            if (OperateCenter.getInstance().getConfig().isPortrait()) {
                                if (y > v.getHeight() - height) {
                                    ActivityProvider.getInstance().panel().onTouchOutside();
                                }
                            } else {
                                if (x < v.getWidth() - right) {
                                    ActivityProvider.getInstance().panel().onTouchOutside();
                                }
                            }
                        }
                        // Returning false lets the web view still handle every touch, including
                        // the ones reported as outside.
                        return false;
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogWindowHelper.setupNavigationBar(getWindow());
    }

    @Override
    protected void initView() {
        super.initView();

        // Built from the application and the web view; onStart registers it and onStop unregisters
        // it.
        sessionTracker = new WebViewLifecycleCallbacks(getOwnerActivity().getApplication(), webView);

        webView.setTransparentBackground();
        webView.addJsInterface(
                new UserCenterJsInterface(getOwnerActivity(), webView, this, cid,
                        new ResultCallback<Void>() {
                            @Override
                            public void onResult(AlResult<Void> result) {
                                // Sends onFirstOpenWindow only on the first callback after a load
                                // while firstOpenDone is false; the flag is then set, so later
                                // callbacks skip it.
                                if (!firstOpenDone && !isPageLoaded()) {
                                    webView.callJsMethod("opeApi.onFirstOpenWindow");
                                }
                                setPageLoaded(true);
                            }
                        }),
                "opeNativeApi");
        // This client shows fullscreen video and drives the placeholder and the red-dot check from
        // load progress.
        webView.setWebChromeClient(new FullscreenChromeClient(webView));
        webView.allowMediaAutoPlay();

        setupTouchListener();
        DialogWindowHelper.adjustNotchArea(getWindow());
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Once the page is loaded, Back goes to the page so it can handle its own navigation;
        // before loading or after a load error it closes the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isPageLoaded()) {
                webView.callJsMethod("opeApi.onBackPressed");
            } else {
                dismiss();
            }
            // The back key is consumed in both cases, so the base dialog never sees it.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Tells the page to refresh when the current user's data model changes.
     *
     * @param o   the observable
     * @param arg the notification
     */
    @Override
    public void update(Observable o, Object arg) {
        // Only UserModel notifications trigger a refresh; any other argument is ignored.
        if (arg instanceof UserModel) {
            webView.callJsMethod("opeApi.onUserRefresh");
            DialogWindowHelper.sendCloseViceBroadcast(getOwnerActivity());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Turns the coupon states into text and strips the current user's "uid-" prefix from every
        // entry; for uid 42, an entry written as 42-7 becomes 7.
        String couponStatus = ActivityProvider.getInstance().getCouponStates().getStates().toString()
                .replaceAll(ActivityProvider.getInstance().currentUser().uid + "-", "");
        // Guarded because focus changes can arrive when no web view is set.
        if (webView != null) {
            webView.callJsMethod("opeApi.couponRenderStatus", couponStatus);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void show() {
        super.show();

        DialogWindowHelper.setForceRefresh(true);
        if (screenChanging) {
            webView.callJsMethod("opeApi.onChangeScreen");
        }
        DialogWindowHelper.adjustDialogLayout(this);
        // Lets update receive user model changes while shown; dismiss removes the observer again.
        ActivityProvider.getInstance().addObserver(this);

        networkReceiver = DialogWindowHelper.registerCloseReceiver(getOwnerActivity(), this, "userCenter");
        // Forwards each network state string to the page, skipping it when no web view is set.
        NetworkMonitor.Listener networkChangeListener = new NetworkMonitor.Listener() {
            @Override
            public void onNetworkChanged(String networkState) {
                if (webView != null) {
                    webView.callJsMethod("opeApi.networkChange", networkState);
                }
            }
        };
        NetworkMonitor.register(getOwnerActivity(), networkChangeListener);

        // Check if it's opened for the first time.
        if (!firstOpenDone && isPageLoaded()) {
            webView.callJsMethod("opeApi.onFirstOpenWindow");
        }
        // The display listener is only created on API 17 and above; it re-adjusts the notch area
        // whenever the display changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayListener = new DialogWindowHelper.DisplayListenerAdapter() {
                @Override
                public void onDisplayChanged(int displayId) {
                    super.onDisplayChanged(displayId);

                    DialogWindowHelper.adjustNotchArea(getWindow());
                }
            };
            DialogWindowHelper.registerDisplayListener(getOwnerActivity(), displayListener);
        }
    }

    @Override
    public void dismiss() {
        // The observer is removed first, so no user refresh reaches the page while the dialog is
        // closing.
        ActivityProvider.getInstance().deleteObserver(this);

        DialogWindowHelper.unregisterCloseReceiver(getOwnerActivity(), networkReceiver);
        super.dismiss();
        // The panel is told only after the base dismiss has run.
        ActivityProvider.getInstance().panel().onDialogDismissed();

        NetworkMonitor.unregister(getOwnerActivity());
        DialogWindowHelper.unregisterDisplayListener(getOwnerActivity(), displayListener);
    }

    @Override
    public void onDetachedFromWindow() {
        // Intentionally does not call the super implementation.
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registration and tracking happen in this order on start and are undone in reverse order
        // in onStop.
        sessionTracker.register();
        sessionTracker.trackActivity(getOwnerActivity());

        // Resumes the web view while the dialog is visible; onStop pauses it.
        webView.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        sessionTracker.untrackActivity(getOwnerActivity());
        sessionTracker.unregister();

        webView.pause();
    }

    public void loadBlankPage() {
        // Replaces the current page with a blank one.
        webView.loadUrl(AlWebView.ABOUT_BLANK);
    }

    @Override
    public void onLoadError(String error, final String urlStr) {
        // Swaps the web view for the error container, hides the placeholder, and clears pageLoaded
        // so Back closes the dialog until a reload succeeds.
        super.onLoadError(error, urlStr);

        ////////////////////////////////////////////////////////////////////////
        // Static features of webview loading error views.
        final View container = findViewById(DisplayUtils.resourceId("m4399_ope_id_container"));
        container.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        DialogWindowHelper.sendCloseViceBroadcast(getOwnerActivity());
        DialogWindowHelper.setPlaceholderParentVisibility(this, View.GONE);
        setPageLoaded(false);
        ////////////////////////////////////////////////////////////////////////

        // Handle error actions
        errorView.findViewById(
                DisplayUtils.resourceId("m4399_webview_error_view_container"))
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clicks are ignored while ActivityStateUtils does not allow a
                                // reload.
                                if (!ActivityStateUtils.canReload()) {
                                    return;
                                }

                                // Restores the placeholder and web view and hides both error views
                                // before reloading the dialog's url with a cleared history.
                                DialogWindowHelper.setPlaceholderParentVisibility(UserCenterDialog.this, View.VISIBLE);
                                webView.setVisibility(View.VISIBLE);
                                errorView.setVisibility(View.GONE);
                                container.setVisibility(View.GONE);

                                // Load WebView.
                                webView.loadUrlAndClearHistory(url);
                            }
                        });
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    public void setPageLoaded(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
    }

    public void setFirstOpenDone(boolean firstOpenDone) {
        this.firstOpenDone = firstOpenDone;
    }

    /**
     * Controls the page's video element with id thread_video through injected scripts and reacts
     * to load progress and the WebView fullscreen callbacks.
     */
    private class FullscreenChromeClient extends AlWebView.AlWebChromeClient {
        final UserCenterDialog dialog;
        private boolean firstProgress = true;
        /**
         * Keeps the red-dot check to a single run for this client, even across reloads.
         */
        private boolean needRedDotCheck = true;

        public FullscreenChromeClient(AlWebView webView) {
            super(webView);
            this.dialog = UserCenterDialog.this;
        }

        /**
         * %b writes mute as true or false into the script.
         */
        private void setVideoMuted(boolean mute) {
            String script = String.format("{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.muted = %b;\n" +
                    "}\n", mute);
            runScript(script);
        }

        private void playVideo() {
            String script = "{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.play();\n" +
                    "}";
            runScript(script);
        }

        private void pauseVideo() {
            String script = "{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.pause();\n" +
                    "}";
            runScript(script);
        }

        /**
         * Uses evaluateJs on API 19 and above and falls back to a javascript: URL on older
         * versions.
         */
        private void runScript(@NonNull String script) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                dialog.webView.evaluateJs(script, null);
            } else {
                dialog.webView.loadUrl("javascript:" + script);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress above 99 means 100, so the red dot is checked once the first load
            // completes.
            if (newProgress > 99 && needRedDotCheck) {
                refreshRedDot();
                needRedDotCheck = false;
            }

            // The placeholder parent becomes visible on the first progress callback, however
            // small.
            if (firstProgress) { // It's loading the first page now.
                DialogWindowHelper.setPlaceholderParentVisibility(dialog, View.VISIBLE);
                firstProgress = false;
            }
        }

        @Override
        public void onShowCustomView(
                @NonNull View view, @NonNull final WebChromeClient.CustomViewCallback callback) {
            // When the fullscreen video reports a result, onCustomViewHidden tells the WebView
            // that fullscreen has ended.
            FullscreenVideo.show(getOwnerActivity(), sessionTracker, view, new ResultCallback<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    callback.onCustomViewHidden();
                }
            });
            // Entering fullscreen unmutes the video and starts playback.
            setVideoMuted(false);
            playVideo();
        }

        @Override
        public void onHideCustomView() {
            FullscreenVideo.hide();
            // Leaving fullscreen mutes the video again, then pauses or resumes it according to the
            // current network type; if neither check matches, playback is left as it is.
            setVideoMuted(true);

            String networkState = DeviceInfo.networkType();
            if (DeviceInfo.shouldPauseVideo(networkState)) {
                pauseVideo();
            } else if (DeviceInfo.shouldPlayVideo(networkState)) {
                playVideo();
            }
        }
    }
}
