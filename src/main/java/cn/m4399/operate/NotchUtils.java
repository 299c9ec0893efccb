package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * The width of the screen's cutout, which a landscape panel keeps clear of.
 */
public final class NotchUtils {
    private NotchUtils() {
    }

    /**
     * @param context an activity, or a context that wraps one, such as a dialog window's
     */
    public static int notchWidth(Context context) {
        // Unwraps context wrappers until an activity is reached. A context that wraps none ends as
        // a non-activity and gives 0.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // DisplayCutout exists only from API 28.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !(context instanceof Activity)) {
            return 0;
        }
        // getRootWindowInsets is null until the decor view is attached.
        WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        // Only the left safe inset is used.
        return cutout == null ? 0 : cutout.getSafeInsetLeft();
    }
}
