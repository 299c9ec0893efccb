package cn.m4399.operate.component;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

import org.json.JSONObject;

/**
 * A page that fills the screen, with no title bar: the page itself leads the player out.
 */
public class HtmlFullScreenFragment extends HtmlFragment {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Opens the page.
     *
     * @param config the settings of the service that the page shows, which the page loads itself
     */
    public void show(Activity activity, String url, JSONObject config) {
        // The page opened is this fragment's own class, so a subclass opens itself.
        builder().fragment(getClass()).url(url).start(activity, OperateActivity.class);
    }

    @Override
    protected void initView() {
        super.initView();
        // Hidden after super.initView(), which builds the toolbar; the page must offer its own way
        // out.
        findView(DisplayUtils.resourceId("m4399_ope_id_nav_toolbar")).setVisibility(View.GONE);
    }

    /**
     * @param orientation one of the {@link android.content.pm.ActivityInfo} screen orientations
     */
    protected void setOrientation(int orientation) {
        getActivity().setRequestedOrientation(orientation);
    }

    public static class Builder extends HtmlFragment.Builder {
        /**
         * Stays -1 unless requestCode() is called.
         */
        private int requestCode = -1;

        @Override
        public Builder fragment(Class<? extends HtmlFragment> fragment) {
            // These overrides return this Builder, so chained calls can still reach requestCode().
            super.fragment(fragment);
            return this;
        }

        @Override
        public Builder url(String url) {
            super.url(url);
            return this;
        }

        /**
         * Starts the page for a result with this code, which the starting activity gets back.
         */
        public Builder requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        @Override
        public void start(Activity activity, Class<? extends AbsActivity> host) {
            // Every start goes through starter(), so the full-screen theme always applies.
            starter(activity, host).start(requestCode);
        }

        @Override
        protected AbsActivity.Starter starter(Activity activity, Class<? extends AbsActivity> host) {
            return super.starter(activity, host).theme(DisplayUtils.styleId("m4399.Operate.Theme.FullScreen"));
        }
    }
}
