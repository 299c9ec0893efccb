package cn.m4399.operate.account;

import android.text.TextUtils;

import cn.m4399.operate.Prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The names that logged in on this device, newest first, which the oauth request sends.
 */
final class UsernameHistory {
    private static final String KEY_NAMES = "UsernameHistory.KEY_NAMES";
    private static final int MAX_NAMES = 5;

    private UsernameHistory() {
    }

    static void save(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        List<String> names = new ArrayList<>();
        String saved = list();
        if (!saved.isEmpty()) {
            names.addAll(Arrays.asList(saved.split(",")));
        }
        // Removing first moves a returning name to the front instead of listing it twice.
        names.remove(name);
        names.add(0, name);
        // At most five names are kept: a sixth new name drops the oldest, e.g. "f" on "a,b,c,d,e"
        // gives "f,a,b,c,d".
        Prefs.putString(KEY_NAMES, TextUtils.join(",", names.subList(0, Math.min(MAX_NAMES, names.size()))));
    }

    /**
     * The names, comma separated.
     */
    static String list() {
        return Prefs.getString(KEY_NAMES, "");
    }
}
