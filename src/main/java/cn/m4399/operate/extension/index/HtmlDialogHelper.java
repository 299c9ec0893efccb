/*
 * Pads a root view around its container and handles the close broadcast for that screen.
 * setupContainer leaves HTML-mode content unpadded. Otherwise it adds top padding in portrait, or
 * right padding in landscape, with both sizes computed once and kept in static fields.
 * sendCloseHtmlBroadcast sends this class's own per-game action, then both DialogWindowHelper
 * actions; buildCloseHtmlFilter matches only the first.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.ActivityStateUtils;
import cn.m4399.operate.support.DisplayUtils;

public class HtmlDialogHelper {
    /**
     * Set on the first non-HTML setup and never reset, so later calls reuse the first
     * measurements; topPadding 0 marks them as unset.
     */
    private static int topPadding, landscapeWidth;
    private static final String closeHtmlAction = "close.user.center.html.dialog" + OperateCenter.getInstance().getConfig().getGameKey();

    public static void setupContainer(final Activity activity, View rootView, boolean isHtml) {
        CornerLinearLayout container = (CornerLinearLayout) rootView.findViewById(DisplayUtils.resourceId("m4399_ope_id_ll_container"));

        // The empty listener makes the container consume taps, so taps inside it go no further up
        // the view tree.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        container.setHtmlMode(isHtml);

        if (isHtml) {
            return;
        }

        if (!ActivityStateUtils.isActive(activity)) {
            return;
        }

        final boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();
        if (topPadding == 0) {
            int screenWidth = DisplayUtils.screenWidth();
            int screenHeight = DisplayUtils.screenHeight();

            // The width and height in the current orientation, whatever way the screen reports them.
            int width = (portrait) ? Math.min(screenWidth, screenHeight) : Math.max(screenWidth, screenHeight);
            int height = (portrait) ? Math.max(screenWidth, screenHeight) : Math.min(screenWidth, screenHeight);
            // The long side minus the viceWidth metric; a 2000 px width with a viceWidth of 861
            // leaves 1139.
            landscapeWidth = width - DialogWindowHelper.getWindowMetric(activity.getWindow(), "viceWidth");

            // 3/16 of the current height, so a 2400 px portrait height gives 450.
            topPadding = (height * 3) / 16;
        }

        // Portrait uses only the top padding and landscape only the right padding.
        rootView.setPadding(
                0,
                (portrait ? topPadding : 0),
                (portrait ? 0 : landscapeWidth),
                0
        );
    }

    /**
     * Sends the HTML close action first, then both DialogWindowHelper actions.
     */
    public static void sendCloseHtmlBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(closeHtmlAction));
        DialogWindowHelper.sendCloseAllBroadcasts(activity);
    }

    public static IntentFilter buildCloseHtmlFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(closeHtmlAction);

        return filter;
    }
}
