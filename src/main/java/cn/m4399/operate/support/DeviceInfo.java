package cn.m4399.operate.support;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;

public final class DeviceInfo {
    /**
     * Read once when the class loads; they do not change while the app runs.
     */
    public static final String osVersion = Build.VERSION.RELEASE;
    public static final int sdkInt = Build.VERSION.SDK_INT;

    private DeviceInfo() {
    }

    /**
     * Whether the device is rooted: a su binary stands where the system keeps its tools.
     */
    public static boolean isAbnormal() {
        // Only these three paths are looked at.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The type of the active network: "wifi", "mobile", "other", or "none" without one.
     */
    public static String networkType() {
        NetworkInfo info = ActivityStateUtils.activeNetwork();
        // Any type other than wifi or mobile counts as "other".
        return info == null ? "none" : info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi"
                : info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other";
    }

    /**
     * A page's video stops when the player leaves full screen on a mobile network, which costs data.
     */
    public static boolean shouldPauseVideo(String networkType) {
        // Takes a value from networkType; "none" and "other" neither pause nor play.
        return "mobile".equals(networkType);
    }

    /**
     * A page's video plays on after full screen over wifi.
     */
    public static boolean shouldPlayVideo(String networkType) {
        return "wifi".equals(networkType);
    }
}
