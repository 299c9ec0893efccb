/*
 * Opens an HTML page in OperateActivity and passes the return button's text and enabled flag to
 * the Page fragment as string extras. Page reads them back once the parent fragment has set up its
 * views. The setters only store values and return the launcher for chaining, so they count only
 * when called before launch.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.widget.TextView;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Opens a page whose return button, which leaves the page, reads the given text and is enabled or
 * not.
 */
public class PageLauncher {
    private static final String KEY_RETURN_TEXT = "PageLauncher.KEY_RETURN_TEXT";
    private static final String KEY_RETURN_ENABLED = "PageLauncher.KEY_RETURN_ENABLED";

    private String url;
    private CharSequence returnText;
    private boolean enabled;

    public PageLauncher url(String url) {
        this.url = url;
        return this;
    }

    public PageLauncher returnText(CharSequence returnText) {
        this.returnText = returnText;
        return this;
    }

    public PageLauncher enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public void launch(Activity activity) {
        AbsActivity.with(activity, OperateActivity.class)
                .fragment(Page.class)
                .extra(HtmlFragment.KEY_ENTRY_URL, url)
                .extra(KEY_RETURN_TEXT, String.valueOf(returnText))
                .extra(KEY_RETURN_ENABLED, String.valueOf(enabled))
                .start();
    }

    public static class Page extends HtmlFragment {
        @Override
        protected void initView() {
            // The parent's view setup runs first, and the back button's text and state are set
            // after it.
            super.initView();
            TextView back = findView(DisplayUtils.resourceId("m4399_ope_id_btn_nav_back"));
            back.setText(getArguments().getString(KEY_RETURN_TEXT));
            back.setEnabled(Boolean.parseBoolean(getArguments().getString(KEY_RETURN_ENABLED)));
        }
    }
}
