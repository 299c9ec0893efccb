package cn.m4399.operate.component;

import android.app.Activity;

import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * A dialog that shows a page over the whole screen.
 */
public class HtmlFullScreenDialog extends HtmlDialog {
    /**
     * @param layerType the page's {@link android.view.View} layer type
     */
    public HtmlFullScreenDialog(Activity activity, String url, int layerType, Options options) {
        // The full-screen theme is set on the options, over any theme they carried.
        super(activity, url, layerType, options.theme(DisplayUtils.styleId("m4399.Operate.Theme.FullScreen")));
    }
}
