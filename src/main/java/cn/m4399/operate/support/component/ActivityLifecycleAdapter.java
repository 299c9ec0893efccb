/*
 * Implements every Application.ActivityLifecycleCallbacks method with an empty body. A subclass
 * overrides only the callbacks it cares about and inherits no-ops for the rest. Being abstract, it
 * is used only through a subclass, anonymous or named.
 */
package cn.m4399.operate.support.component;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Lifecycle callbacks that do nothing, for subclasses that need only a few of them.
 */
public abstract class ActivityLifecycleAdapter implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    /**
     * Leaves the outgoing state bundle untouched, so nothing extra is saved unless a subclass
     * writes to it.
     */
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
