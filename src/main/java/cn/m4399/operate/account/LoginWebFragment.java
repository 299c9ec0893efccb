package cn.m4399.operate.account;

import android.net.Uri;
import android.webkit.WebView;

import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * The web login page. When the player has logged in, the page goes to its callback URL with the
 * user's "uid" and "state"; that user finishes the login as a login with a known user, and the page
 * closes.
 */
public class LoginWebFragment extends HtmlFragment {
    static final String CALLBACK_PATH = "/openapiv2/oauth-callback.html";

    @Override
    protected UrlInterceptor[] urlInterceptors() {
        return new UrlInterceptor[]{new UrlInterceptor() {
            @Override
            public boolean shouldInterceptUrl(String url) {
                // Only the path is compared, so this path on any host or with any query counts as
                // the callback.
                return CALLBACK_PATH.equals(Uri.parse(url).getPath());
            }

            @Override
            public boolean interceptUrl(WebView view, String url) {
                Uri uri = Uri.parse(url);
                UserModel user = new UserModel();
                user.uid = uri.getQueryParameter("uid");
                user.state = uri.getQueryParameter("state");
                LoginManager manager = LoginManager.getInstance();
                // Goes on with the action and callback that the manager keeps from the login that
                // opened this page.
                manager.loginWithUser(ActivityProvider.getInstance().currentActivity(), user, manager.action, manager.callback);
                // The page closes once the user is handed on; returning true marks the URL as
                // handled here.
                close();
                return true;
            }
        }};
    }
}
