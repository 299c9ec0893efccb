/*
 * Click handler for the AND dialog's main button: starts the dialog's first step with the main
 * button's first link and hands the outcome to AndFirstStepResultListener.
 */
package cn.m4399.operate.main.authenticate;

import android.view.View;

class AndFirstStepClickListener implements View.OnClickListener {
    final AuthDialogFactory.AndAuthDialog dialog;

    AndFirstStepClickListener(AuthDialogFactory.AndAuthDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.runFirstStep(dialog.config.mainButton.firstLink, new AndFirstStepResultListener(this));
    }
}
