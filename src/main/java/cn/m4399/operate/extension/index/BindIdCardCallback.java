/*
 * Refreshes the personal-settings layout in the owner's web view when the ID-card binding screen
 * reports back, whatever result rs carries.
 */
package cn.m4399.operate.extension.index;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class BindIdCardCallback implements ResultCallback<Void> {
    final BindIdCardRunnable runnable;

    BindIdCardCallback(BindIdCardRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onResult(AlResult<Void> rs) {
        runnable.owner.alWebView.callJsMethod("opeApi.personalSettingLayoutRefresh");
    }
}
