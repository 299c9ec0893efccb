package cn.m4399.operate.support.component.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.HtmlFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private static final String PAGE = "https://m.sdk.example/pages/help.html";
    private final List<String> errors = new ArrayList<>();
    private WebView webView;
    private AlWebViewClient client;

    @Before
    public void setUp() {
        AppConfig.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private AlWebView load(UrlInterceptor... interceptors) {
        AlWebView alWebView = new AlWebView(Robolectric.setupActivity(Activity.class));
        alWebView.loadPage(PAGE, (url, error) -> errors.add(url + " " + error), interceptors);
        webView = (WebView) alWebView.findViewById(DisplayUtils.resourceId("m4399_native_webview"));
        client = (AlWebViewClient) shadowOf(webView).getWebViewClient();
        return alWebView;
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void linksAreRoutedAndJsMethodsCalled() {
        final List<String> intercepted = new ArrayList<>();
        AlWebView alWebView = load(new UrlInterceptor() {
            @Override
            public boolean shouldInterceptUrl(String url) {
                return url.startsWith("https://callback.example/");
            }

            @Override
            public boolean interceptUrl(WebView view, String url) {
                intercepted.add(url);
                return true;
            }
        });
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:10086"));
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://cdn.example/game.apk"));
        Intent apk = nextStarted();
        assertEquals(Intent.ACTION_VIEW, apk.getAction());
        assertEquals("https://cdn.example/game.apk", apk.getDataString());

        assertFalse(client.shouldOverrideUrlLoading(webView, "https://other.example/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://callback.example/done?code=1"));
        // An interceptor that handled its URL is not asked again.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://callback.example/again"));
        assertEquals(Collections.singletonList("https://callback.example/done?code=1"), intercepted);

        alWebView.callJsMethod("opeApi.onResult", "ok", 1, null);
        assertEquals("javascript:window.opeApi.onResult('ok',1,undefined);", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void errorTitlesLoadErrorsAndTimeoutsReachTheErrorCallback() {
        load();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        chrome.onReceivedTitle(webView, "Help");
        chrome.onReceivedTitle(webView, "找不到网页");
        assertEquals(Collections.singletonList(PAGE + " 找不到网页"), errors);
        assertEquals(AlWebView.ABOUT_BLANK, shadowOf(webView).getLastLoadedUrl());

        // A failed sub-request is ignored; a timed-out page is reported with the time-out text.
        client.onReceivedError(webView, request(PAGE + "/ad.js"), error("net::ERR_FAILED"));
        client.onReceivedError(webView, request(PAGE + "/logo.png"), error("net::ERR_CONNECTION_REFUSED"));
        assertEquals(1, errors.size());
        client.onReceivedError(webView, request(PAGE), error("net::ERR_TIMED_OUT"));
        String timeout = DisplayUtils.getString("m4399_network_error_timeout");
        assertEquals(PAGE + " " + timeout, errors.get(1));

        // A finished page is not reported; one still loading after 30 seconds is.
        client.onPageStarted(webView, PAGE, null);
        client.onPageFinished(webView, PAGE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(2, errors.size());
        String slow = "https://m.sdk.example/pages/slow.html";
        client.onPageStarted(webView, slow, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(2, errors.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(slow + " " + timeout, errors.get(2));
    }

    @Test
    public void pickedFileIsHandedToThePage() {
        Activity game = Robolectric.setupActivity(Activity.class);
        HtmlFragment.builder().url(PAGE).start(game, OperateActivity.class);
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get();
        WebView page = (WebView) host.findViewById(DisplayUtils.resourceId("m4399_native_webview"));
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();

        final List<Uri> picked = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(page, uris -> picked.addAll(Arrays.asList(uris)), new ImageChooser()));
        Intent chooser = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());

        Uri file = Uri.parse("content://media/images/7");
        shadowOf(host).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(Collections.singletonList(file), picked);
    }

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return url.equals(PAGE);
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static WebResourceError error(final String description) {
        return new WebResourceError() {
            public int getErrorCode() {
                return -1;
            }

            public CharSequence getDescription() {
                return description;
            }
        };
    }

    private static class ImageChooser extends WebChromeClient.FileChooserParams {
        public int getMode() {
            return MODE_OPEN;
        }

        public String[] getAcceptTypes() {
            return new String[]{"image/*"};
        }

        public boolean isCaptureEnabled() {
            return false;
        }

        public CharSequence getTitle() {
            return null;
        }

        public String getFilenameHint() {
            return null;
        }

        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
    }
}
