package cn.m4399.operate.support;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Versions of this SDK and of the game box app.
 */
public final class VersionInfo {
    /**
     * The package of the game box app, whose actions the login starts.
     */
    public static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";
    private static final String SDK_VERSION_NAME = "1.0.0";
    private static final int SDK_VERSION_CODE = 100;

    private VersionInfo() {
    }

    public static String sdkVersionName() {
        return SDK_VERSION_NAME;
    }

    public static int sdkVersionCode() {
        return SDK_VERSION_CODE;
    }

    public static String boxVersionName() {
        PackageInfo info = boxPackage();
        // An empty name, like the 0 version code below, stands for a device without the game box
        // app.
        return info == null ? "" : info.versionName;
    }

    public static int boxVersionCode() {
        PackageInfo info = boxPackage();
        return info == null ? 0 : info.versionCode;
    }

    static PackageInfo boxPackage() {
        try {
            // Flags 0 ask only for basic package info; an absent package throws, and that is read
            // as not installed.
            return AppConfig.getContext().getPackageManager().getPackageInfo(GAME_BOX_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
