/*
 * A confirm dialog that, once its views are set up, registers an ActivityWatcher on the
 * application. Through it, the controller proceeds when the cached activity resumes with the skip
 * condition met.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class ActivityWatchDialog extends ConfirmDialog {
    final ActivationController controller;

    ActivityWatchDialog(ActivationController controller, Activity activity, AbsDialog.Options builder) {
        super(activity, builder);

        this.controller = controller;
    }

    @Override
    protected void setupViews() {
        controller.activity.getApplication().registerActivityLifecycleCallbacks(new ActivityWatcher(this));
    }
}
