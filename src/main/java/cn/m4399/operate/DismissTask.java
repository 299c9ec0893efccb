/*
 * Runs when the intercept countdown expires. It dismisses the dialog first, then restarts the
 * controller's activation check from the request onward.
 */
package cn.m4399.operate;

class DismissTask implements Runnable {
    final ActivationInterceptDialog dialog;

    DismissTask(ActivationInterceptDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.dismiss();
        dialog.controller.start();
    }
}
