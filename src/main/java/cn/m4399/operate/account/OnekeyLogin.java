/*
 * Decides whether one-key login can be offered, keeps the platform's config from that check, and
 * opens the one-key page. fetchInfo reads only the config that checkAvailable stored, so it gives
 * links only after that answer has arrived. show puts the two listeners in static fields, and the
 * page binds them while it builds its views, so show has to run before the page appears.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.account.onekey.main.OnekeyConfig;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * One-key login: available when the device has a ready SIM card and the platform opens it for the
 * device; its page links to the web login pages that the platform names.
 */
public class OnekeyLogin {
    private static final String CONFIG_URL = "https://m.gameapi.example/openapiv2/onekey-config.html";
    /**
     * Static so that Page can read them, since the activity creates Page and Page holds no
     * reference to this object; each show call overwrites them for any page opened later.
     */
    private static View.OnClickListener primaryListener;
    private static View.OnClickListener secondaryListener;
    /**
     * Replaced by each answer's data, whether or not that answer succeeded.
     */
    private OnekeyConfig config;

    void checkAvailable(final Callback<Void> callback) {
        TelephonyManager telephony = (TelephonyManager) AppConfig.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service, or a SIM in any state but ready, fails at once and sends no
        // request.
        if (telephony == null || telephony.getSimState() != TelephonyManager.SIM_STATE_READY) {
            callback.onResult(AlResult.BAD);
            return;
        }

        HttpRequest.create()
                .url(CONFIG_URL)
                .param("device", ActivityProvider.getInstance().deviceId())
                .execute(OnekeyConfig.class, new Callback<OnekeyConfig>() {
                    @Override
                    public void onResult(AlResult<OnekeyConfig> result) {
                        config = result.data();
                        // Availability needs both a successful answer and the enabled flag; when
                        // the answer fails, the flag is not read.
                        callback.onResult(result.success() && config.enabled ? AlResult.OK : AlResult.BAD);
                    }
                });
    }

    /**
     * The links of the config that {@link #checkAvailable} got; a failure when it has none.
     */
    void fetchInfo(Callback<OnekeyConfig.Info> callback) {
        // Also fails when only one link is empty, for example a config with a primary URL but an
        // empty secondary one.
        if (config == null || TextUtils.isEmpty(config.info.primaryUrl) || TextUtils.isEmpty(config.info.secondaryUrl)) {
            callback.onResult(new AlResult<OnekeyConfig.Info>(AlResult.BAD.code(), false,
                    DisplayUtils.getString("m4399_ope_onekey_unavailable")));
        } else {
            callback.onResult(new AlResult<>(AlResult.OK, config.info));
        }
    }

    /**
     * Opens the one-key page with its two links bound to the listeners.
     */
    void show(Activity activity, View.OnClickListener primary, View.OnClickListener secondary) {
        primaryListener = primary;
        secondaryListener = secondary;
        AbsActivity.with(activity, OperateActivity.class).fragment(Page.class).start();
    }

    /**
     * The one-key page.
     */
    public static class Page extends AbsFragment {
        @Override
        protected int getLayoutId() {
            return DisplayUtils.layoutId("m4399_ope_onekey_login");
        }

        @Override
        protected void initView() {
            findView(DisplayUtils.resourceId("m4399_ope_id_btn_primary")).setOnClickListener(primaryListener);
            findView(DisplayUtils.resourceId("m4399_ope_id_btn_secondary")).setOnClickListener(secondaryListener);
        }
    }
}
