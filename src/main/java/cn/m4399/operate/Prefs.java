/*
 * Reads and writes single string and boolean values in the private preferences file
 * "m4399_operate". Each call opens the file through AppConfig's context, so that context must be
 * set before any use. Writes use apply, which returns before the value reaches disk.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AppConfig;

/**
 * The SDK's small settings, kept in the application's shared preferences.
 */
public final class Prefs {
    private Prefs() {
    }

    private static SharedPreferences prefs() {
        return AppConfig.getContext().getSharedPreferences("m4399_operate", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
