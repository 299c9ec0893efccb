package cn.m4399.operate.support.app;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.ErrorCallback;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * A dialog that shows a page, and an error view over it when the page fails.
 */
public class HtmlDialog extends AbsDialog implements ErrorCallback {
    protected final String url;
    private final int layerType;
    protected AlWebView webView;
    protected View errorView;

    /**
     * @param layerType the page's {@link View} layer type
     */
    public HtmlDialog(Activity activity, String url, int layerType, Options options) {
        // A layout given in the options wins; otherwise the stock page layout is set on the same
        // options object.
        super(activity, options.layout != 0 ? options
                : options.layout(DisplayUtils.layoutId("m4399_ope_support_html_view")));
        this.url = url;
        this.layerType = layerType;
    }

    @Override
    protected void setupViews() {
        initView();
    }

    protected void initView() {
        webView = (AlWebView) findViewById(DisplayUtils.resourceId("m4399_ope_id_webview"));
        errorView = findViewById(DisplayUtils.resourceId("m4399_webview_error_view_container"));
        // Set before loading so the page is drawn with this layer type from the start.
        webView.setLayerType(layerType, null);
        webView.loadPage(url, this, urlInterceptors());
    }

    /**
     * @return the interceptors of the page's URLs, or {@code null}
     */
    protected UrlInterceptor[] urlInterceptors() {
        // Subclasses override this to handle some of the page's URLs themselves.
        return null;
    }

    @Override
    public void onError(String url, String error) {
        // The arguments change places: onLoadError takes the error before the URL.
        onLoadError(error, url);
    }

    public void onLoadError(String error, String url) {
        ((TextView) errorView).setText(error);
        errorView.setVisibility(View.VISIBLE);
    }
}
