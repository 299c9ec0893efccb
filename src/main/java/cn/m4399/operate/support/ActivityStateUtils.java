package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks on activities, the game box app and the network; all but isActive need AppConfig to hold
 * a context.
 */
public final class ActivityStateUtils {
    private ActivityStateUtils() {
    }

    public static boolean isActive(Activity activity) {
        // Activity.isDestroyed exists only from API level 17 on.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isGameBoxInstalled() {
        return VersionInfo.boxPackage() != null;
    }

    /**
     * The activation's first state: the game box app is on the device.
     */
    public static boolean isPrimaryStateMet() {
        return isGameBoxInstalled();
    }

    /**
     * The activation's extra state: this game was installed through the game box app.
     */
    public static boolean isSecondaryStateMet() {
        Context context = AppConfig.getContext();
        // Comparing in this order means a null installer name, as for an app not installed through
        // a store, gives false rather than throwing.
        return VersionInfo.GAME_BOX_PACKAGE.equals(
                context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    /**
     * Whether the game center, which is the game box app, can be opened.
     */
    public static boolean canOpenGameCenter() {
        return isGameBoxInstalled();
    }

    /**
     * A page that failed is loaded again only when there is a network to load it over.
     */
    public static boolean canReload() {
        return isNetworkAvailable();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AppConfig.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service this reports no network instead of throwing.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
