/*
 * Shows an H5 page in a closable HTML dialog with a native toolbar that displays the given title,
 * where Back goes to the previous page and one extra tool closes everything. A title that exactly
 * matches the localized information center string switches the container to software rendering and
 * turns off URL interception. For other titles, when the game center router action is available,
 * links to game detail pages with a positive numeric id open in the game center. dismiss also
 * destroys the inner WebView.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.GameCenterRouter;
import cn.m4399.operate.support.ActivityStateUtils;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.NavToolbar;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * User center - HTML dialog for displaying H5 webpage.
 */
public class UserCenterHtmlDialog extends BaseHtmlCloseDialog {
    /**
     * Compared against the localized information center string to pick the rendering mode and the
     * URL interception.
     */
    private final String title;

    public UserCenterHtmlDialog(@NonNull Activity parent, String title, String url) {
        super(parent, false,
                url, View.LAYER_TYPE_NONE);
        this.title = title;
    }

    @Override
    protected void initView() {
        super.initView();

        // Setup navigation bar.
        final View container = findViewById(DisplayUtils.resourceId("m4399_ope_id_ll_container"));

        if (title.equals(DisplayUtils.getString(DisplayUtils.stringId("m4399_ope_uc_information_center")))) {
            // Use software rendering for the information center.
            container.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Setup custom title
        new NavToolbar(container).title(title).onBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }).addTool(
                DisplayUtils.layoutId("m4399_ope_extension_nav_tools_single_text"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeAll();
                    }
                });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Looks up the inner WebView by resource id and destroys it after the base dismiss;
        // nothing happens if it is not found.
        WebView browser = (WebView) webView.findViewById(DisplayUtils.resourceId("m4399_native_webview"));
        if (browser != null) {
            browser.destroy();
        }
    }

    /**
     * @return {@code null} if no url is intercepted
     */
    @Override
    protected UrlInterceptor[] urlInterceptors() {
        // The following url should be intercepted:
        // game detail pages, .../mobile/${gameId}.html
        if (title.equals(DisplayUtils.getString(DisplayUtils.stringId("m4399_ope_uc_information_center")))) {
            // No interception for the information center.
            return null;
        }
        // Interception is only set up when the game center router action can be resolved;
        // otherwise null is returned.
        boolean supportGameCenter = GameCenterRouter.isActionAvailable(
                "com.m4399.gamecenter.action.ROUTER");
        if (supportGameCenter) {
            return new UrlInterceptor[]{
                    new UrlInterceptor() {

                        @Override
                        public boolean shouldInterceptUrl(String urlStr) {
                            // A URL matches only if the game center can be opened, the URL
                            // contains the game site's mobile path, and its last segment without
                            // ".html" is all digits and greater than 0. For example, 12345.html
                            // gives 12345 and matches, while 0.html is rejected.
                            return ActivityStateUtils.canOpenGameCenter()
                                    && TextUtils.indexOf(urlStr, "http://games.example/mobile") != -1
                                    && TextUtils.isDigitsOnly(
                                            Uri.parse(urlStr)
                                                    .getLastPathSegment()
                                                    .replace(".html", ""))
                                            && Integer.parseInt(
                                                            Uri.parse(urlStr)
                                                                    .getLastPathSegment()
                                                                    .replace(".html", ""))
                                                    > 0;
                        }

                        @Override
                        public boolean interceptUrl(WebView view, String urlStr) {
                            // Extracts the game id the same way as the match check, by stripping
                            // ".html" from the last path segment.
                            String gameId =
                                    Uri.parse(urlStr)
                                            .getLastPathSegment()
                                            .replace(".html", "");

                            new GameCenterRouter()
                                    .gameId(Integer.parseInt(gameId))
                                    .open(getOwnerActivity());

                            return false;
                        }
                    }
            };
        }

        return null;
    }
}
