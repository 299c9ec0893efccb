package cn.m4399.operate.provider;

import android.view.MotionEvent;

import cn.m4399.operate.support.Logger;

/**
 * Writes the touches made on the SDK's blocking dialogs to the log.
 */
public class TouchRecorder {
    public void record(MotionEvent event) {
        // Raw coordinates are positions on the screen, not offsets within the dialog.
        Logger.debug("touch: action %d at (%.0f, %.0f)", event.getActionMasked(), event.getRawX(), event.getRawY());
    }
}
