package cn.m4399.operate.component;

import android.app.Activity;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Opens a link that the player tapped in a text, as a page of the SDK.
 */
public final class LinkHandler {
    private LinkHandler() {
    }

    /**
     * @param from the callback of the text that the link was tapped in
     */
    public static void handle(Activity activity, Callback<String> from, String link) {
        // Every link opens in the SDK's own page host, whatever its address.
        HtmlFragment.builder().url(link).start(activity, OperateActivity.class);
    }
}
