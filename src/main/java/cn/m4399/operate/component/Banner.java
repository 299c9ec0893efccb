/*
 * Builder-style popup that waits for a delay, shows one view over whichever activity is current at
 * that moment, and dismisses it after a given time. Both waits run on the main thread's handler,
 * so show can be called from any thread.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.support.ActivityStateUtils;

/**
 * A view shown for a while over the current activity, such as the greeting after a login.
 */
public class Banner {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View view;
    /**
     * Defaults are the top of the screen, content width, no delay and animation style 0.
     */
    private int gravity = Gravity.TOP;
    private int animation;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private long delay;

    public static Banner create() {
        return new Banner();
    }

    public Banner view(View view) {
        this.view = view;
        return this;
    }

    public Banner gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public Banner animation(int animation) {
        this.animation = animation;
        return this;
    }

    public Banner width(int width) {
        this.width = width;
        return this;
    }

    public Banner delay(long delay) {
        this.delay = delay;
        return this;
    }

    /**
     * Shows the view after the delay, over the activity that is current then, for the duration.
     */
    public void show(final long duration) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity is looked up when the delay ends, not when show is called; if it is
                // no longer active, nothing is shown and no dismissal is queued.
                Activity activity = ActivityProvider.getInstance().currentActivity();
                if (!ActivityStateUtils.isActive(activity)) {
                    return;
                }
                final PopupWindow window = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setAnimationStyle(animation);
                window.showAtLocation(activity.getWindow().getDecorView(), gravity, 0, 0);
                // The duration counts from display: delay(1000) with show(3000) shows the view one
                // second after the call and removes it four seconds after the call.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        window.dismiss();
                    }
                }, duration);
            }
        }, delay);
    }
}
