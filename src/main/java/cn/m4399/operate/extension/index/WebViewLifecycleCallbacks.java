/*
 * Pauses and resumes one web view in step with a chosen set of activities. After register(), each
 * activity resume or pause in the application is checked against the tracked set and reaches the
 * web view only for tracked activities. The set holds its activities weakly, so an activity that
 * was never untracked can still be garbage-collected. The application keeps this object until
 * unregister() is called.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class WebViewLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private final Application application;
    private final AlWebView webView;
    private final Set<Activity> activities;

    public WebViewLifecycleCallbacks(@NonNull Application application, @NonNull AlWebView webView) {
        this.application = application;
        this.webView = webView;
        this.activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    }

    public void register() {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void unregister() {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * Tracking an activity twice keeps one entry, and it takes effect from that activity's next
     * resume or pause.
     */
    public void trackActivity(@NonNull Activity activity) {
        activities.add(activity);
    }

    public void untrackActivity(@NonNull Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    /**
     * Resumes of untracked activities, including other screens of the same application, leave the
     * web view alone.
     */
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (activities.contains(activity)) {
            webView.resume();
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Pausing any tracked activity pauses the shared web view, even if another tracked
        // activity is still showing.
        if (activities.contains(activity)) {
            webView.pause();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
}
