/*
 * Shows a web page under a navigation bar and reads its entry URL and title from its arguments,
 * under the keys that its Builder puts into the starting intent. initView sets up the toolbar,
 * installs a file-choosing chrome client and loads the page. Load errors show their text in an
 * error view, and activity results are passed to the chrome client.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.ErrorCallback;
import cn.m4399.operate.support.component.webview.FileChooseWebChromeClient;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * A page under a title bar; the page may upload files. Started through {@link #builder()}.
 */
public class HtmlFragment extends AbsFragment implements ErrorCallback {
    public static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";
    public static final String KEY_TITLE = "HtmlFragment.KEY_TITLE";

    protected AlWebView htmlView;
    protected String url;
    private View errorView;
    private FileChooseWebChromeClient chromeClient;

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected int getLayoutId() {
        return DisplayUtils.layoutId("m4399_ope_support_html_fragment");
    }

    /**
     * The page view is ready here, before {@link #onViewCreated} loads it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        htmlView = findView(DisplayUtils.resourceId("m4399_ope_id_webview"));
        return view;
    }

    @Override
    protected boolean initArguments() {
        // A missing URL becomes an empty string. This method always accepts, and a subclass may
        // return false to close the page.
        url = getArguments().getString(KEY_ENTRY_URL, "");
        return true;
    }

    @Override
    protected void initView() {
        new NavToolbar(rootView).title(getArguments().getString(KEY_TITLE, "")).onBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button finishes the hosting activity through close.
                close();
            }
        });
        errorView = findView(DisplayUtils.resourceId("m4399_webview_error_view_container"));
        chromeClient = new FileChooseWebChromeClient(this, htmlView);
        htmlView.setWebChromeClient(chromeClient);
        // Loading comes last, once the error view and chrome client exist, so early errors and
        // file requests have a place to go.
        htmlView.loadPage(url, this, urlInterceptors());
    }

    /**
     * @return the interceptors of the page's URLs, or {@code null}
     */
    protected UrlInterceptor[] urlInterceptors() {
        return null;
    }

    /**
     * The error view in this layout must be a TextView. Once shown it stays visible, since nothing
     * here hides it again.
     */
    @Override
    public void onError(String url, String error) {
        ((TextView) errorView).setText(error);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the chrome client, and the superclass is not called.
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }

    public static class Builder {
        private Class<? extends HtmlFragment> fragment = HtmlFragment.class;
        /**
         * A string resource id, resolved only when the page is started; 0 adds no title extra.
         */
        private int title;
        private String url;

        public Builder fragment(Class<? extends HtmlFragment> fragment) {
            this.fragment = fragment;
            return this;
        }

        public Builder title(int titleResId) {
            this.title = titleResId;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public void start(Activity activity, Class<? extends AbsActivity> host) {
            starter(activity, host).start();
        }

        /**
         * Protected so that a Builder subclass can add extras before the starter is started.
         */
        protected AbsActivity.Starter starter(Activity activity, Class<? extends AbsActivity> host) {
            AbsActivity.Starter starter = AbsActivity.with(activity, host).fragment(fragment).extra(KEY_ENTRY_URL, url);
            if (title != 0) {
                starter.extra(KEY_TITLE, DisplayUtils.getString(title));
            }
            return starter;
        }
    }
}
