package cn.m4399.operate.extension.index;

import cn.m4399.operate.extension.person.BindPhoneDialog;

class BindPhoneRunnable implements Runnable {
    final String firstArg;
    final String secondArg;
    final boolean flag;
    final UserCenterJsInterface owner;

    BindPhoneRunnable(UserCenterJsInterface owner, String u, String code, boolean force) {
        this.owner = owner;
        firstArg = u;
        secondArg = code;
        flag = force;
    }

    @Override
    public void run() {
        BindPhoneDialog bindPhoneDialog = new BindPhoneDialog(owner.activity, firstArg, secondArg, flag);

        bindPhoneDialog.setOnDismissListener(new BindPhoneDismissListener(this, bindPhoneDialog));

        bindPhoneDialog.show();
    }
}
