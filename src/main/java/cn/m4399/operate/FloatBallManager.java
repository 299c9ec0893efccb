/*
 * Drives the floating ball and the user center dialog for the logged-in user, reacting to
 * UserModel updates from the observed Observable. A first login builds the PopWindow, shows a
 * close hint, preloads the dialog and starts a coupon badge check. It also starts a chain of
 * coupon state, message and notice fetches, each started from the previous one's callback. Logout
 * releases the window, while a ball click or a manual request opens the dialog and reports how
 * long it was closed. The callbacks share popWindow, userCenterDialog, uid and the prompt flags,
 * and recheck popWindow because logout can null it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.MessageRepository;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ToastUtils;
import cn.m4399.operate.support.network.HttpResponse;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class FloatBallManager implements PopWindowFactory.Callback, Observer {
    /**
     * Set once the coupon prompt has been raised and reset only on a fresh login, so a second 200
     * response in the same login does not prompt again.
     */
    boolean couponReceived = false;

    PopWindow popWindow;
    UserCenterDialog userCenterDialog;
    /**
     * Set when the message prompt is raised; like couponReceived, it is reset on a fresh login but
     * not on a user switch.
     */
    boolean messageShown = false;

    /**
     * Null while logged out; update compares against null and against the previous value to tell a
     * first login from a switch between users.
     */
    private String uid;
    /**
     * True after showUserCenterManually until the next ball click; while it is true, refreshBall
     * does nothing.
     */
    private boolean manualShow = false;
    /**
     * Milliseconds of the last dialog dismissal; it stays 0 until the first dismissal, which skips
     * the duration report on the first open.
     */
    private long dismissTime;

    public FloatBallManager(Observable attach) {
        attach.addObserver(this);
    }

    /**
     * Does nothing when the ball is disabled in config. Otherwise it releases any existing window
     * before building one for the current activity, so the old window is gone before its
     * replacement attaches.
     */
    private void createPopWindow() {
        if (!getUserProvider().getConfig().ballConfig.enabled) {
            return;
        }
        if (popWindow != null) {
            popWindow.release();
        }

        try {
            PopWindowFactory.Builder builder = PopWindowFactory.of(getUserProvider().currentActivity())
                    .position(OperateCenter.getInstance().getConfig().getPopWinPosition().ordinal())
                    .style(OperateCenter.getInstance().getConfig().getPopLogoStyle());
            popWindow = new PopWindow(builder);
            popWindow.attach();
            popWindow.setCallback(this);
            showCloseHint();
            checkFabTips();

            // 延迟预加载用户中心页面
            showDialogDelayed();
        } catch (Exception e) {
            // Failures are reported and printed rather than rethrown, so update still resets its
            // flags and the login handling continues.
            new ErrorReport().tag(RouteKeys.OPERATE_POPWINDOW_CREATE).error(e).send();
            e.printStackTrace();
        }
    }

    /**
     * Preloads the page. After 100 ms the dialog is built with its decor view hidden and shown,
     * and after another 100 ms it is dismissed and made visible again, so the preload is never
     * seen. new Handler() binds to the calling thread's Looper, so this must be called on a thread
     * that has one.
     */
    private void showDialogDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                userCenterDialog = new UserCenterDialog(getUserProvider().currentActivity(),
                        getUserProvider().getConfig().ballConfig.userCenterUrl, "",
                        true, DialogWindowHelper.isOrientationChanged());
                userCenterDialog.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                userCenterDialog.show();

                // 延迟 100 毫秒关闭
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (userCenterDialog == null) {
                            return;
                        }
                        userCenterDialog.dismiss();
                        userCenterDialog.getWindow().getDecorView().setVisibility(View.VISIBLE);
                    }
                }, 100);
            }
        }, 100);
    }

    private void destroyPopWindow() {
        if (popWindow == null) {
            return;
        }
        popWindow.release();
        // Detach the callback so the released window no longer reaches this manager.
        popWindow.setCallback(null);
        popWindow = null;

    }

    private void checkFabTips() {
        // The badge is set only if the window still exists and the check succeeded;
        // loadCouponState starts without waiting for this result.
        new CouponChecker().check(new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (popWindow != null && result.success()) {
                    popWindow.setBadge(true);
                }
            }
        });

        loadCouponState();
    }

    private void loadCouponState() {
        getUserProvider().getCouponRepository().fetch(new ResultCallback<HttpResponse>() {
            @Override
            public void onResult(AlResult<HttpResponse> result) {
                // optInt defaults to 0, so a missing or non-numeric code counts as no coupon.
                if (result.data() != null && result.data().json() != null
                        && result.data().json().optInt("code", 0) == 200 && !couponReceived) {
                    couponReceived = true;

                    int delaySeconds = getUserProvider().getCouponRepository().getDelaySeconds();
                    if (popWindow == null) {
                        // Returning here also skips checkMessage below, so without a window the
                        // message and notice checks are not started.
                        return;
                    }
                    String txt;
                    // Whole minutes, rounded down and raised to at least 1: 150 s gives 2, and 30
                    // s gives 0 and then 1. A delay of exactly 0 uses the other string, which has
                    // no minute count.
                    int delayMinute = delaySeconds / 60;
                    delayMinute = delayMinute == 0 ? 1 : delayMinute;

                    if (delaySeconds == 0) {
                        txt = DisplayUtils.getString(
                                DisplayUtils.stringId("m4399_ope_fab_delay_coupon_receive"));
                    } else {
                        txt = DisplayUtils.format(
                                DisplayUtils.stringId("m4399_ope_fab_delay_prompt"),
                                delayMinute);
                    }


                    popWindow.showPrompt(new PopWindowFactory.PromptBuilder()
                            .content(txt)
                            .withAction(true)
                            .build(), new PopWindowFactory.PromptCallback() {
                        @Override
                        public void onConfirm() {
                            new UserCenterDialog(getUserProvider().currentActivity(),
                                    getUserProvider().getConfig().couponConfig.url,
                                    "", false, DialogWindowHelper.isOrientationChanged())
                                    .show();
                        }
                    });

                }


                // Reached on every fetch result, success or failure, except when the window was
                // gone while a coupon prompt was due.
                checkMessage();
            }
        });
    }

    final void checkMessage() {
        new MessageRepository().fetch(new ResultCallback<JsonModel>() {
            @Override
            public void onResult(AlResult<JsonModel> result) {
                // Called before the checks below, so notices are fetched even when the message
                // fetch fails or the window is gone.
                checkNotice();

                if (popWindow == null || !result.success()) {
                    return;
                }

                final String messageId = result.data().json().optString("id");

                // Prompts at most once per login, and only for an id that LocalState has not
                // marked as seen; otherwise a pending message still sets the badge, without a
                // prompt.
                if (!messageShown && !new LocalState().isMessageSeen(messageId)) {
                    popWindow.showPrompt(new PopWindowFactory.PromptBuilder()
                            .content(DisplayUtils.getString(
                                    DisplayUtils.stringId("m4399_ope_fab_msg_prompt")))
                            .withAction(true)
                            .cancelable(true)
                            .build(), new PopWindowFactory.PromptCallback() {
                        @Override
                        public void onConfirm() {
                            Analytics.record(3);
                            // 显示投诉页面
                            showComplaint(messageId);
                        }
                    });
                    popWindow.setBadge(true);
                    messageShown = true;
                } else if (new LocalState().hasPendingMessage()) {
                    popWindow.setBadge(true);
                }
            }
        });
    }

    final void checkNotice() {
        new NoticeChecker().check(new ResultCallback<JsonModel>() {
            @Override
            public void onResult(AlResult<JsonModel> result) {
                if (!result.success()) {
                    return;
                }
                final JsonModel payload = result.data();
                // Expiry is judged by LocalState from the notice's time field.
                boolean expired = new LocalState()
                        .isNoticeExpired(payload.json().optString("time"));
                if (popWindow == null || expired) {
                    return;
                }

                popWindow.showPrompt(new PopWindowFactory.PromptBuilder()
                        .title(payload.json().optString("title"))
                        .content(payload.json().optString("content"))
                        .withAction(!TextUtils.isEmpty(payload.json().optString("url")))
                        .cancelable(true)
                        .build(), new PopWindowFactory.PromptCallback() {
                    @Override
                    public void onConfirm() {
                        Analytics.record(4);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(payload.json().optString("url")));

                        Activity activity = getUserProvider().currentActivity();
                        if (activity != null) {
                            activity.startActivity(intent);
                        }
                    }
                });
            }
        });

    }

    /**
     * Shows a prompt with no confirm callback, only when LocalState says the hint is due; it
     * relies on popWindow having just been assigned.
     */
    private void showCloseHint() {
        if (new LocalState().shouldShowCloseHint()) {
            popWindow.showPrompt(new PopWindowFactory.PromptBuilder()
                    .title(DisplayUtils.getString(
                            DisplayUtils.stringId("m4399_ope_fab_close_prompt")))
                    .content(DisplayUtils.getString(
                            DisplayUtils.stringId("m4399_ope_fab_close_prompt_content")))
                    .build());
        }
    }

    private void showComplaint(final String messageId) {
        // The complaint page URL comes from this fetch; on failure only a toast is shown and
        // nothing is recorded in LocalState.
        new MessageRepository().fetch("complaintList", new ResultCallback<JsonModel>() {
            @Override
            public void onResult(AlResult<JsonModel> result) {
                if (!result.success()) {
                    ToastUtils.show(DisplayUtils.stringId("m4399_ope_coupon_network_abnormal"));
                    return;
                }
                UserCenterHtmlDialog dialog = new UserCenterHtmlDialog(
                        getUserProvider().currentActivity(),
                        DisplayUtils.getString(
                                DisplayUtils.stringId("m4399_ope_uc_information_center")),
                        result.data().json().optString("url"));
                dialog.show();
                new LocalState().markAsShown();
                new LocalState().recordComplaint(messageId);
                if (popWindow != null) {
                    popWindow.setBadge(false);
                }
            }
        });
    }

    final ActivityProvider getUserProvider() {
        return ActivityProvider.getInstance();
    }

    private OperateConfig getConfig() {
        return OperateCenter.getInstance().getConfig();
    }

    /**
     * Other argument types are ignored. An empty uid is a logout: the dialog page is blanked and
     * dropped, uid is cleared and the window is destroyed. A uid after null is a fresh login that
     * builds the window and resets the prompt flags. A different uid is a switch: the panel closes
     * if the dialog is showing, and the page is marked unloaded so showUserCenter rebuilds the
     * dialog. The same uid only triggers the final unhide.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (!(arg instanceof UserModel)) {
            return;
        }

        // 未登录
        final UserModel model = (UserModel) arg;
        if (TextUtils.isEmpty(model.uid)) {
            if (userCenterDialog != null) {
                userCenterDialog.loadBlankPage();
                userCenterDialog = null;
            }
            uid = null;
            destroyPopWindow();
        } else if (uid == null) {
            // 首次登陆或登出后再次登陆
            uid = model.uid;

            // 在登录成功后才创建
            createPopWindow();

            // 重置各种标记
            couponReceived = false;
            messageShown = false;
        } else if (!TextUtils.equals(model.uid, uid)) {
            // 切换用户而不登出
            uid = model.uid;

            if (userCenterDialog != null && userCenterDialog.isShowing()
                    && popWindow != null) {
                popWindow.setPanelOpen(false);
            }

            if (userCenterDialog != null) {
                userCenterDialog.setPageLoaded(false);
            }
        }

        if (popWindow != null) {
            popWindow.setHidden(false);
        }
    }

    public void showUserCenterManually() {
        if (!isPopReady()) {
            return;
        }
        manualShow = true;
        showUserCenter();
    }

    private void showUserCenter() {
        Analytics.record(5);

        boolean orientationChanged = DialogWindowHelper.isOrientationChanged();

        // 重新创建 Dialog 以响应横竖屏
        if (orientationChanged) {
            // 丢弃旧对话框
            userCenterDialog = null;
        }

        // A dialog is reused only when the orientation is unchanged and its page is loaded. For
        // example, after a user switch isPageLoaded is false, so a new dialog is built for the
        // current activity.
        if (userCenterDialog == null || !userCenterDialog.isPageLoaded()) {
            userCenterDialog = new UserCenterDialog(
                    getUserProvider().currentActivity(),
                    getUserProvider().getConfig().ballConfig.userCenterUrl,
                    "", false, orientationChanged);
        }
        if (userCenterDialog.isShowing()) {
            userCenterDialog.dismiss();
        }

        // The listener stamps dismissTime, which the next open turns into a closed-for duration.
        userCenterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissTime = System.currentTimeMillis();
            }
        });


        userCenterDialog.setFirstOpenDone(false);
        userCenterDialog.show();

        if (popWindow != null) {
            // 取消标记
            popWindow.setBadge(false);
            popWindow.setPanelOpen(false);
            popWindow.refreshBadge();
        }

        // The duration is the time the dialog was closed: dismissed at 10000 ms and reopened at
        // 25000 ms sends "15000" with event 97.
        if (dismissTime != 0) {
            JSONObject json = new JSONObject();
            try {
                json.put("duration", String.valueOf(System.currentTimeMillis() - dismissTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Analytics.record(97, json.toString());
        }
    }

    /**
     * Clears the manual flag so refreshBall works again, and marks the ball as shown in LocalState
     * before opening the dialog.
     */
    @Override
    public void onBallClick() {
        // 重置手动打开标记
        manualShow = false;
        new LocalState().markAsShown();
        showUserCenter();
    }

    public boolean isPopReady() {
        return popWindow != null && popWindow.isReady();
    }

    /**
     * If the user drag-closed the ball, the current window is kept and nothing is attached.
     * Otherwise a new window is built for the given activity, without the prompts and checks that
     * createPopWindow starts.
     */
    public void attachToActivity(Activity activity) {
        if (popWindow != null) {
            if (popWindow.isDragClosed()) {
                Log.w(ActivityProvider.TAG, "user drag close ball, this time can't show");
                return;
            }
            popWindow.release();
        }
        popWindow = new PopWindow(PopWindowFactory.of(activity)
                .position(getConfig().getPopWinPosition().ordinal())
                .style(getConfig().getPopLogoStyle()));
        popWindow.attach();
        popWindow.setCallback(this);
    }

    public void hideBall() {
        if (popWindow != null) {
            popWindow.hide();
        }
    }

    public void showBall() {
        if (popWindow != null) {
            popWindow.show();
        }
    }

    public void onActivityResumed() {
        // 当前 Activity 不在前台时不显示
        ActivityManager manager = (ActivityManager) getUserProvider().currentActivity()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) asks for at most one task, the most recent; the ball is shown only
        // when that task's top activity is the provider's current activity.
        ActivityManager.RunningTaskInfo runningTaskInfo = manager.getRunningTasks(1).get(0);
        if (!runningTaskInfo.topActivity.getClassName().equals(
                getUserProvider().currentActivity().getClass().getName())) {
            return;
        }

        showBallIfIdle();
    }

    /**
     * Returns early when the window is already ready; otherwise the existing window is
     * re-positioned and attached again. With no window, nothing happens.
     */
    public void showBallIfIdle() {
        if (isPopReady()) {
            return;
        }
        if (popWindow != null) {
            popWindow.resetPosition();
            popWindow.attach();
            popWindow.setBallState(false, false);
        }
    }

    /**
     * Show popwindow ball unless the user center dialog is showing.
     */
    public void resumeBall() {
        if (popWindow != null && (userCenterDialog == null || !userCenterDialog.isShowing())) {
            popWindow.show();
        }
    }

    /**
     * Skipped with no window or after a manual open. When dirty is true, the window refreshes its
     * coupon state; otherwise messages are checked again, which also checks notices again.
     */
    public void refreshBall(boolean dirty) {
        // 手动点击打开的，不刷新
        if (popWindow == null || manualShow) {
            return;
        }

        if (dirty) {
            popWindow.refreshCoupon();
        } else {
            checkMessage();
        }
    }

    public void dispatchTouch(MotionEvent event) {
        if (popWindow != null) {
            popWindow.dispatchTouch(event);
        }
    }

    public void resetBall() {
        if (popWindow != null) {
            popWindow.setHidden(false);
        }
    }
}
