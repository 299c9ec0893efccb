/*
 * Keeps one process-wide holder of the application context and user agent, and init must run
 * before getContext, inflate or any helper that uses them, because the context is null until then.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The application context and the user agent that the SDK's pages send.
 */
public final class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    private Context context;
    public String userAgent = "";

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public static Context getContext() {
        return INSTANCE.context;
    }

    public static View inflate(int layoutId) {
        return LayoutInflater.from(INSTANCE.context).inflate(layoutId, null);
    }

    public void init(Context context) {
        // Only the application context is kept, so an activity passed in is not held for the life
        // of the process.
        this.context = context.getApplicationContext();
        this.userAgent = "OperateSDK/" + VersionInfo.sdkVersionName();
    }
}
