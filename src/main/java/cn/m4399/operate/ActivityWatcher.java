package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.component.ActivityLifecycleAdapter;

class ActivityWatcher extends ActivityLifecycleAdapter {
    final ActivityWatchDialog dialog;

    ActivityWatcher(ActivityWatchDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // If goes to the caching activity again, close dialog and proceed, then stop monitoring.
        if (dialog.controller.activity == activity && dialog.isShowing() && dialog.controller.shouldSkipIntercept()) {
            // proceed() comes before dismiss, so the result does not depend on the dialog's
            // dismiss handling.
            dialog.controller.proceed();

            dialog.dismiss();
            dialog.controller.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Always stop monitoring if exit with cached activity.
        if (dialog.controller.activity == activity) {
            // Unregisters when that activity is destroyed, so the watcher does not outlive it.
            dialog.controller.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }
}
