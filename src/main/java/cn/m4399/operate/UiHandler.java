package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks later on the main thread.
 */
public final class UiHandler {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private UiHandler() {
    }

    /**
     * Runs the task now when called on the main thread, else posts it there.
     */
    public static void run(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            HANDLER.post(task);
        }
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        HANDLER.postDelayed(task, delayMillis);
    }

    public static void remove(Runnable task) {
        HANDLER.removeCallbacks(task);
    }
}
