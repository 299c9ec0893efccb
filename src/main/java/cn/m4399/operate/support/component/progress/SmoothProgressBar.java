/*
 * A horizontal ProgressBar on a 0 to 100 scale. changeProgress either animates from the current
 * value or jumps straight to the new one, and hides the bar once progress reaches 100.
 */
package cn.m4399.operate.support.component.progress;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Horizontal page-load bar that moves to each new progress and hides once the page is done.
 */
public class SmoothProgressBar extends ProgressBar {
    private ObjectAnimator animator;

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }

    public void changeProgress(int progress, boolean smooth) {
        // Cancels a running animation so that it cannot keep writing old values over the new
        // progress.
        if (animator != null) {
            animator.cancel();
        }
        setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
        // For example, at 40, changeProgress(70, true) animates 40 to 70 over 300 ms. A value of
        // 100 or more is set at once, since the bar is already gone.
        if (smooth && progress < 100) {
            animator = ObjectAnimator.ofInt(this, "progress", getProgress(), progress);
            animator.setDuration(300);
            animator.start();
        } else {
            setProgress(progress);
        }
    }
}
