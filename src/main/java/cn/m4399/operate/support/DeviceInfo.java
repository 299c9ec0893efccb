package cn.m4399.operate.support;

import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;
import java.util.Locale;

public final class DeviceInfo {
    public static final String osVersion = Build.VERSION.RELEASE;
    public static final int sdkInt = Build.VERSION.SDK_INT;

    private DeviceInfo() {
    }

    /**
     * Whether the device is rooted: a su binary stands where the system keeps its tools.
     */
    public static boolean isAbnormal() {
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The type of the active network in lower case, such as "wifi" or "mobile"; "none" without one.
     */
    public static String networkType() {
        NetworkInfo info = ActivityStateUtils.activeNetwork();
        return info == null ? "none" : info.getTypeName().toLowerCase(Locale.US);
    }
}
