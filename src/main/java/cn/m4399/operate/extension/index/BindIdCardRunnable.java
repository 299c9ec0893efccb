/*
 * Opens the ID-card binding fragment on the owner's activity, using the configured orientation,
 * the localized real-name title and the given url. It wires in BindIdCardCallback so the web page
 * refreshes afterwards.
 */
package cn.m4399.operate.extension.index;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.support.DisplayUtils;

class BindIdCardRunnable implements Runnable {
    final String source;
    final String url;
    final UserCenterJsInterface owner;

    BindIdCardRunnable(UserCenterJsInterface owner, String source, String url) {
        this.owner = owner;
        this.source = source;
        this.url = url;
    }

    @Override
    public void run() {
        // The callback keeps this runnable so it can later reach the owner's web view.
        BindIdCardFragment.open(owner.activity, true, OperateCenter.getInstance().getConfig().getOrientation(),
                DisplayUtils.getString("m4399_ope_auth_real_name_title"), url, false, new BindIdCardCallback(this));
    }
}
