/*
 * Serves as the JavaScript bridge for the user-center web dialog. The page reads user, SDK,
 * device, game and game-box data as JSON strings, and calls back into native code to open windows,
 * dialogs, settings and video, switch or end the account, and sync coupon states. Bridge calls
 * arrive off the UI thread, so UI work is posted with activity.runOnUiThread, either as inline
 * runnables or as the package's Runnable classes, which read activity and alWebView back through
 * their owner field. Results return to the page through alWebView JS calls made by those helpers.
 * JSON arguments are parsed before posting, so malformed input throws to the page before any UI
 * work is queued.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.GameBoxTips;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.UnionInfo;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.component.FullscreenImgDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.coupon.CouponStates;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.ChangePasswordDialog;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ActivityStateUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ToastUtils;
import cn.m4399.operate.support.VersionInfo;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 个人中心中，弹窗里的Web方法符号空间
 */
@Keep
public class UserCenterJsInterface {

    /**
     * Package-visible because the helper runnables and listeners reach the host activity and web
     * view through their owner field.
     */
    final Activity activity;
    final AlWebView alWebView;
    /**
     * The wrapping dialog. Its window metrics feed sdk(), and hidePlaceholder() hides its
     * placeholder.
     */
    final private Dialog dialog;
    /**
     * Returned to the page unchanged under the cid key in sdk().
     */
    private final String cid;
    /**
     * Receives AlResult.OK on each hidePlaceholder call, before the placeholder is hidden.
     */
    private final ResultCallback<Void> listener;

    public UserCenterJsInterface(Activity host, @NonNull AlWebView alWebView, Dialog wrapDialog,
            String cid, ResultCallback<Void> listener) {
        this.activity = host;
        this.alWebView = alWebView;
        this.dialog = wrapDialog;
        this.cid = cid;
        this.listener = listener;
    }

    /**
     * 总接口：获取用户相关
     *
     * @return {@code .user()}
     * @throws org.json.JSONException 构造JSON错误
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String user() throws JSONException {
        // The current user is read at call time, so the page sees whichever account is active now.
        // accountType comes from stored preferences, with a fixed fallback when none is saved.
        UserModel u = ActivityProvider.getInstance().currentUser();
        return new JSONStringer().object()
                .key("uid").value(u.uid)
                .key("accessToken").value(u.accessToken)
                .key("state").value(u.state)
                .key("avatar").value(u.avatar)
                .key("nick").value(u.nick)
                .key("name").value(u.name)
                .key("server").value(u.server)
                .key("accountType").value(Prefs.getString("key_login_type", "4399"))
                .key("vipLevel").value(u.level)
                .endObject().toString();
    }

    /**
     * 总接口：获取SDK相关
     *
     * @return {json}.
     * @throws org.json.JSONException 构造JSON错误
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String sdk() throws JSONException {
        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();
        // The close button's footprint depends on orientation: 64 by 20 dp in portrait and 16 by
        // 48 dp in landscape, converted to pixels here.
        int closeViewWidth = DisplayUtils.dp(portrait ? 64 : 16);
        int closeViewHeight = DisplayUtils.dp(portrait ? 20 : 48);
        JSONStringer json = new JSONStringer().object()
                .key("device").value(ActivityProvider.getInstance().deviceId())
                .key("versionName").value(VersionInfo.sdkVersionName())
                .key("versionCode").value(VersionInfo.sdkVersionCode())
                .key("ua").value(AppConfig.getInstance().userAgent)
                .key("screenRecordSwitched").value(true)
                .key("screenRecordSupport").value(false)
                .key("cid").value(cid);

        // Size fields are added only on API 23 and above. Older devices get JSON without width,
        // height, mainWidth, viceWidth, closeWidth or closeHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each window metric is doubled in pixels before pxToDp. width and viceWidth then
            // subtract the doubled close-button width, so in portrait a width metric of W px
            // yields pxToDp(2W) minus pxToDp(2 × dp(64)). mainWidth is taken from the left metric.
            json.key("width").value(
                    DisplayUtils.pxToDp(DialogWindowHelper.getWindowMetric(dialog.getWindow(), "width")
                            * 2) - DisplayUtils.pxToDp(closeViewWidth * 2))   // 外层弹窗的宽度不包含关闭按钮
                    .key("height").value(
                    DisplayUtils.pxToDp(DialogWindowHelper.getWindowMetric(dialog.getWindow(), "height")
                            * 2))
                    .key("mainWidth").value(
                    DisplayUtils.pxToDp(DialogWindowHelper.getWindowMetric(dialog.getWindow(), "left")
                            * 2))
                    .key("viceWidth").value(
                    DisplayUtils.pxToDp(DialogWindowHelper.getWindowMetric(dialog.getWindow(), "viceWidth")
                            * 2) - DisplayUtils.pxToDp(closeViewWidth * 2))  // 二级弹窗的宽度不包含关闭按钮
                    .key("closeWidth").value(DisplayUtils.pxToDp(closeViewWidth * 2)) // 不同横竖屏不同
                    .key("closeHeight").value(DisplayUtils.pxToDp(closeViewHeight * 2));
        }

        return json.endObject().toString();
    }

    /**
     * 总接口：获取设备信息
     *
     * @return {json}.
     * @throws org.json.JSONException 构造JSON错误
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String device() throws JSONException {
        // api carries the raw SDK_INT, so the page can branch on platform level.
        return new JSONStringer().object()
                .key("model").value(Build.MODEL)
                .key("version").value(DeviceInfo.osVersion)
                .key("api").value(Build.VERSION.SDK_INT)
                .key("network").value(DeviceInfo.networkType())
                .endObject().toString();
    }

    /**
     * 总接口：获取游戏信息
     *
     * @return {json}.
     * @throws org.json.JSONException 构造JSON错误
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String game() throws JSONException {
        // When no union info is set, union is sent as an empty string rather than null.
        UnionInfo unionInfo = RechargeManager.getInstance().getUnionInfo();
        return new JSONStringer().object()
                .key("union").value(unionInfo == null ? "" : unionInfo.id)
                .key("key").value(OperateCenter.getInstance().getConfig().getGameKey())
                .key("pkgName").value(AppConfig.getContext().getPackageName())
                .key("clientId").value(ActivityProvider.getInstance().getConfig().game.clientId)
                .key("boxId").value(ActivityProvider.getInstance().getConfig().box.boxId)
                .key("forumId").value(ActivityProvider.getInstance().getConfig().box.forumId)
                .key("circleId").value(ActivityProvider.getInstance().getConfig().box.circleId)
                .key("orientation").value(OperateCenter.getInstance().getConfig().getOrientation())
                .key("team").value(ActivityProvider.getInstance().getConfig().game.team).endObject().toString();
    }

    /**
     * 总接口：获取盒子信息
     *
     * @return {json}.
     * @throws org.json.JSONException 构造JSON错误
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String gameBox() throws JSONException {
        return new JSONStringer().object()
                .key("installed").value(ActivityStateUtils.isGameBoxInstalled())
                .key("udid").value(ActivityProvider.getInstance().deviceId())
                .key("versionName").value(VersionInfo.boxVersionName())
                .key("versionCode").value(VersionInfo.boxVersionCode())
                .endObject().toString();
    }

    /*
     * 重要：以下是给web中Java插件的接口
     *
     * 使用 {@code @JavascriptInterface} 来进行标注，这样的方法可以被js调用。
     */

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void hideWindow() {
        // Posts the close-all broadcast to the UI thread from the host activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogWindowHelper.sendCloseAllBroadcasts(activity);
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void openNewWindow(final String kw) throws JSONException {
        // Parsing happens on the bridge thread, so a malformed kw throws to the page and no window
        // opens.
        final JSONObject params = new JSONObject(kw);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = params.optString("title");
                String url = params.optString("url");
                boolean hasNavigationBar = params.optBoolean("showNavigationBar");
                boolean showClose = params.optBoolean("closeVisibility");
                // The close-secondary broadcast is sent before the new ViceDialog is created.
                // showNavigationBar picks the constructor that adds a title bar with the given
                // title.
                DialogWindowHelper.sendCloseViceBroadcast(activity);
                ViceDialog viceDialog;
                if (hasNavigationBar) {
                    viceDialog = new ViceDialog(activity, url, new AbsDialog.Options().title(title), showClose);
                } else {
                    viceDialog = new ViceDialog(activity, url, showClose);
                }
                viceDialog.show();
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void closeNewWindow() {
        // Sends only the close-secondary broadcast, unlike hideWindow, which sends the close-all
        // broadcast.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogWindowHelper.sendCloseViceBroadcast(activity);
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void closePersonalCenterWindow() {
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void screenRecordAct() {
        // Only shows a toast, which has to be posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show("屏幕录制");
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void switchAccount() {
        // Switching is allowed when the game box is installed or the config does not restrict
        // switching. Otherwise a game-box tip is shown on the UI thread instead.
        if (ActivityStateUtils.isGameBoxInstalled() || !ActivityProvider.getInstance().getConfig().account.switchRestricted) {
            // Called directly on the bridge thread with flags 5 << 2 | 1 << 1, which equals 22.
            // The result callback ignores the outcome.
            AccountManager.switchAccount(activity,
                    5 << 2 | 1 << 1,
                    new ResultCallback<UserModel>() {
                        @Override
                        public void onResult(AlResult<UserModel> rs) {
                        }
                    });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameBoxTips.show(activity, DisplayUtils.getString("m4399_ope_index_switch_account_msg"));
                }
            });
        }
    }

    /**
     * 退出登录
     *
     * @throws org.json.JSONException kw 有误
     *                                <p/>
     *                                kw = { @code {
     *                                toast: 通知关闭toast
     *                                }}
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void kickOut(final String kw) throws JSONException {
        // Uses the provider's current activity rather than the host activity, with code 606 and
        // the toast text from kw, which is empty when absent.
        JSONObject o = new JSONObject(kw);
        AccountManager.kickOut(ActivityProvider.getInstance().currentActivity(),
                606, o.optString("toast"));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void serviceClick(final String kw) throws JSONException {
        // When missing from kw, serviceUrl becomes empty and config becomes null, since optString
        // and optJSONObject return those defaults.
        final JSONObject params = new JSONObject(kw);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HtmlFullScreenFragment service = new HtmlFullScreenFragment();
                service.show(activity,
                        params.optString("serviceUrl"),
                        params.optJSONObject("config"));
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void performAction(String kw) throws JSONException {
        // The JSON is parsed into an ActionRouter action and routed with the host activity. This
        // runs on the bridge thread and is not posted to the UI thread.
        final JSONObject json = new JSONObject(kw);
        ActionRouter.Action action = new ActionRouter.Action();
        action.parse(json);
        ActionRouter.route(activity, action);
    }

    /*
     * 进入全屏模式查询图片
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void openFullscreenImg(@NonNull final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page's current url is passed along with the image url.
                FullscreenImgDialog dialog = new FullscreenImgDialog(activity,
                        alWebView.getUrl(), url);
                dialog.show();
            }
        });
    }

    /*
     * 全屏加载视频。
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void openFullscreenVideo(@NonNull final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starts OperateActivity hosting VideoFragment and hands over the url under
                // ENTRY_URL_KEY, which VideoFragment.initArguments reads back.
                AbsActivity.with(activity, OperateActivity.class)
                        .fragment(VideoFragment.class)
                        .extra(VideoFragment.ENTRY_URL_KEY, url)
                        .start();
            }
        });
    }

    /**
     * 同步H5中的优惠券状态
     *
     * @param kw {频道id: 状态}
     * @return {优惠券频道的状态}. 频道id由H5指定
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String sync(String kw) throws JSONException {
        // States are stored per user as uid-channel. For example, with uid 123 and kw {"a":1},
        // state 1 is put under "123-a". The returned text is the whole state map's string with the
        // current uid prefix removed, so it contains "a":1; entries stored under other uids keep
        // their prefix.
        CouponStates couponStates = ActivityProvider.getInstance().getCouponStates();
        JSONObject states = new JSONObject(kw);
        Iterator<String> iterator = states.keys();
        while (iterator.hasNext()) {
            String propertyName = iterator.next();
            // getInt throws on a non-integer value. Earlier entries stay saved in that case,
            // because save() runs after each put.
            int state = states.getInt(propertyName);
            // 保存该游戏关于channel的状态
            couponStates.getStates()
                    .put(ActivityProvider.getInstance().currentUser().uid + "-" + propertyName, state);
            // 更新
            couponStates.save();
        }
        // 返回优惠券中心现在的状态
        return couponStates.getStates().toString()
                .replaceAll(ActivityProvider.getInstance().currentUser().uid + "-", "");
    }

    /**
     * 打开系统设置
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void actionSettings() {
        // Opens the system settings screen from the host activity on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener hears OK first, then the dialog's placeholder parent is set to
                // GONE.
                listener.onResult(AlResult.OK);
                DialogWindowHelper.setPlaceholderParentVisibility(dialog, View.GONE);
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void bindPhoneClick(String url, String code, boolean force) {
        // BindPhoneRunnable shows the dialog and refreshes the page's personal settings when
        // bindResult ends as 1 or 2.
        activity.runOnUiThread(new BindPhoneRunnable(this, url, code, force));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void bindIdCardClick(String source, String url) {
        // BindIdCardRunnable opens the ID-card fragment and refreshes the page when it reports
        // back.
        activity.runOnUiThread(new BindIdCardRunnable(this, source, url));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void changePasswordClick(String uid, String url, boolean isMobile) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog takes url before uid, in a different order from this method's
                // parameters.
                ChangePasswordDialog dialog = new ChangePasswordDialog(activity, url, uid, isMobile);
                dialog.show();
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void cancelAccountClick(String uid, String url, boolean hasMobile) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This dialog takes uid before url, matching this method's parameter order.
                new CancelAccountHtmlDialog(activity, uid, url, hasMobile).show();
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void logoutClick() {
        // Only asks for confirmation here; LogoutConfirmListener performs the actual logout.
        activity.runOnUiThread(new LogoutRunnable(this));
    }

    @JavascriptInterface
    public void bindPhone(final String kw) throws JSONException {
        // Opens a CouponVerifyDialog built from kw. kw is parsed here, so malformed JSON throws
        // before anything is queued.
        final JSONObject data = new JSONObject(kw);
        activity.runOnUiThread(new CouponVerifyRunnable(this, data));
    }

    /**
     * authenticate 是异步方法，无返回值。
     *
     * @param data 前端服务提供的“回调名”方法
     */
    @JavascriptInterface
    public void authenticate(final String data) {
        // data names the page's JS callback, which AuthenticateResultListener later calls with the
        // state and description.
        activity.runOnUiThread(new AuthenticateRunnable(this, data));
    }

    /**
     * H5日志
     *
     * @param tag 消息体
     * @param msg 消息体
     */
    @JavascriptInterface
    public void log(String tag, String msg) {
        // Both tag and msg are logged at error level, whatever their content.
        Logger.e("%s, %s", tag, msg);
    }

}
