/*
 * Shows short toasts and starts activities through AppConfig's application context, so callers
 * need no activity of their own.
 */
package cn.m4399.operate.support;

import android.content.Intent;
import android.widget.Toast;

public final class ToastUtils {
    private ToastUtils() {
    }

    public static void show(String text) {
        Toast.makeText(AppConfig.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void show(int resId) {
        show(DisplayUtils.getString(resId));
    }

    /**
     * Starts an activity from the application context.
     */
    public static void startIntent(Intent intent) {
        // Starting an activity from a context that is not an activity requires the new-task flag.
        AppConfig.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
