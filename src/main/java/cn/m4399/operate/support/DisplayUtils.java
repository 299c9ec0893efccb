/*
 * Resolves the host app's resources by name at run time through the context from AppConfig, and
 * converts between dp and pixels using the screen density. A name that is not in the package
 * yields id 0, and the getters that pass that id on to Resources then throw NotFoundException.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks resources up by name in the host's package, and converts sizes.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static Resources resources() {
        return AppConfig.getContext().getResources();
    }

    private static int id(String name, String type) {
        Context context = AppConfig.getContext();
        // The lookup searches the host's own package, so the SDK's resources must be merged into
        // the app under these names.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The id of a view.
     */
    public static int resourceId(String name) {
        return id(name, "id");
    }

    public static int stringId(String name) {
        return id(name, "string");
    }

    public static int layoutId(String name) {
        return id(name, "layout");
    }

    public static int styleId(String name) {
        return id(name, "style");
    }

    public static int dimenId(String name) {
        return id(name, "dimen");
    }

    public static int arrayId(String name) {
        return id(name, "array");
    }

    public static String getString(int resId) {
        return resources().getString(resId);
    }

    public static String getString(String name) {
        return getString(stringId(name));
    }

    public static String format(int resId, Object... args) {
        return resources().getString(resId, args);
    }

    /**
     * A dimension in pixels.
     */
    public static int dimen(String name) {
        return resources().getDimensionPixelSize(dimenId(name));
    }

    public static int getColorRes(String name) {
        return resources().getColor(id(name, "color"));
    }

    public static int dp(float dp) {
        // Rounds to the nearest pixel: at density 2.75, dp(10) is 27.5 and becomes 28.
        return Math.round(dp * resources().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        // The inverse of dp, also rounded: 28 px at density 2.75 is about 10.18, which gives 10.
        return Math.round(px / resources().getDisplayMetrics().density);
    }

    public static int screenWidth() {
        return resources().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return resources().getDisplayMetrics().heightPixels;
    }
}
