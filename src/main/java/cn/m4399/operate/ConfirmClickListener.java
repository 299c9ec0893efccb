/*
 * Handles the intercept dialog's action button. It parses the check result's enter object into a
 * route action and routes it from the controller's activity. The dialog stays open and no result
 * is sent to the controller, and without an enter object the click does nothing.
 */
package cn.m4399.operate;

import android.view.View;

import org.json.JSONObject;

class ConfirmClickListener implements View.OnClickListener {
    final ActivationInterceptDialog dialog;

    ConfirmClickListener(ActivationInterceptDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        final JSONObject enter = dialog.checkResult.getEnterConfig();
        if (null != enter) {
            ActionRouter.Action action = new ActionRouter.Action();
            action.parse(enter);

            ActionRouter.route(dialog.controller.activity, action);
        }
    }
}
