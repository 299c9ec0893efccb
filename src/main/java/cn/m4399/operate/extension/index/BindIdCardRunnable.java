package cn.m4399.operate.extension.index;

import cn.m4399.operate.extension.person.NewBindIdCardFragment;

class BindIdCardRunnable implements Runnable {
    final String firstArg;
    final String secondArg;
    final UserCenterJsInterface owner;

    BindIdCardRunnable(UserCenterJsInterface owner, String source, String url) {
        this.owner = owner;
        firstArg = source;
        secondArg = url;
    }

    @Override
    public void run() {
        NewBindIdCardFragment.show(owner.activity, firstArg, secondArg, new BindIdCardCallback(this));
    }
}
