package cn.m4399.operate.main.authenticate;

import android.view.View;

/**
 * Each click on the main button starts the first step again with a new listener.
 */
class UnaryFirstStepClickListener implements View.OnClickListener {
    final AuthDialogFactory.UnaryAuthDialog dialog;

    UnaryFirstStepClickListener(AuthDialogFactory.UnaryAuthDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.runFirstStep(dialog.config.mainButton.firstLink, new UnaryFirstStepResultListener(this));
    }
}
