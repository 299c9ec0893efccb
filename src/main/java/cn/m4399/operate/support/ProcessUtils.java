package cn.m4399.operate.support;

import android.app.Activity;
import android.os.Process;

public final class ProcessUtils {
    private ProcessUtils() {
    }

    /**
     * Closes the game's activities and ends its process.
     */
    public static void killApp(Activity activity) {
        // Finishes this activity and those below it in the task before the process ends.
        activity.finishAffinity();
        Process.killProcess(Process.myPid());
    }
}
