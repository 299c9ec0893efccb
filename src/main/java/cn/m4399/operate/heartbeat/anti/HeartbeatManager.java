/*
 * Runs an online heartbeat for a user and acts on what the server answers. requestHeartbeat sends
 * the request to a SignCallback, which checks the signature and then calls handleResponse or
 * onValidateFailure. handleResponse gives the result to the caller's callback first. handleResult
 * then stores a session token, adopts a server interval, passes account, bind, prompt or notice
 * data to the HeartbeatHost and stops or refreshes it, and handleErrorCode counts failures that
 * may open a failure dialog. The token, last uid, the last user and callback (kept for a retry), a
 * pending action held until finishWithData, and the flags that reset() clears are shared across
 * these calls.
 */
package cn.m4399.operate.heartbeat.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.HeartbeatResult;
import cn.m4399.operate.PendingAction;
import cn.m4399.operate.account.AccountGuard;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.ServerConfig;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ProcessUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.VersionInfo;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.Map;

import org.json.JSONObject;

public class HeartbeatManager {
    private static final String HEARTBEAT_URL = "https://api.game-center.example/online/heartbeat";

    private final HeartbeatHost host;

    private UserModel user;
    private boolean useToken;
    /**
     * Empty means no session token yet. It is sent only when useToken is set, and applyData's
     * first branch runs only while it is empty.
     */
    private String token = "";
    /**
     * -1 means no uid seen yet. getLastUid turns it into the HeartbeatStore key, so before any uid
     * the key is "-1".
     */
    private long lastUid = -1L;
    /**
     * Starts at the configured interval. handleResult may replace it with a server value, and
     * onValidateFailure restores the configured one.
     */
    int heartbeatInterval =
            getProvider().getConfig().heartbeat.interval;

    private ResultCallback<HeartbeatResult> callback;
    /**
     * Held until finishWithData passes it to host.applyPending with the caller's map; it is
     * cleared there and in reset().
     */
    private PendingAction pendingData;
    /**
     * True once an account, bind or prompt item was applied. While it is true, applyData keeps the
     * pending action instead of applying it and refreshing. finishWithData and reset() clear it.
     */
    boolean dataApplied;
    /**
     * Makes non-forced 202 data apply only once until reset().
     */
    private boolean resultHandled;
    /**
     * Failure count used by maybeShowDialog. It is capped at maxRetries and set back to 0 by codes
     * 100 to 203.
     */
    private int retryCount;
    private DelayedDismissDialog dialog;
    /**
     * Set by the show listener and cleared as soon as handleErrorCode dismisses the dialog, even
     * though the actual close comes later.
     */
    boolean dialogShowing;

    HeartbeatManager(HeartbeatHost host) {
        this.host = host;
    }

    /**
     * Returns without sending anything when there is no OperateConfig. The user, token mode and
     * callback are stored so a "retry" dialog action can repeat this exact request.
     */
    private void requestHeartbeat(UserModel user, boolean useToken, boolean isFirstRequest,
            ResultCallback<HeartbeatResult> callback) {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) return;

        this.user = user;
        this.useToken = useToken;
        this.callback = callback;

        HttpRequest.create()
                .url(HEARTBEAT_URL)
                .param("token", useToken ? token : "")
                .param("gid", config.getGameKey())
                .param("uid", user.uid)
                .param("duration", host.getDuration() + "")
                .param("version", "2")
                .param("sdk_version", VersionInfo.sdkVersionName())
                .param("ptid", getProvider().getConfig().heartbeat.ptid)
                .param("rich_text_tip", "1")
                .param("access_token", user.accessToken)
                .send(new SignCallback(this, isFirstRequest));
    }

    /**
     * A response with no "result" object is dropped: no callback, no state change and no error
     * handling. A missing code reads as 0, which is not a success code, so handleErrorCode treats
     * it as a failure.
     */
    void handleResponse(boolean success, JSONObject result) {
        HeartbeatResult data = new HeartbeatResult();
        JSONObject innerResult = result.optJSONObject("result");
        if (innerResult == null) return;

        String message = result.optString("message", "success");
        int code = result.optInt("code");
        data.parse(innerResult);

        AlResult<HeartbeatResult> ret = new AlResult<>(new AlResult<>(code, success, message), data);
        if (this.callback != null) {
            // The callback sees the result before handleResult changes the token, the interval or
            // the host.
            this.callback.onResult(ret);
        }
        handleResult(ret);
        // textOnly is passed as isText, so a text-only failure neither counts a retry nor opens
        // the dialog.
        handleErrorCode(data.textOnly, false, code);
    }

    /**
     * Reports a code-3 failure with a localized message and restores the configured interval. Code
     * 3 is not a success code, so it goes on to maybeShowDialog as a non-text failure.
     */
    void onValidateFailure(boolean isFirstRequest) {
        AlResult<HeartbeatResult> result = new AlResult<>(3, false, DisplayUtils.getString("m4399_ope_anti_sign_validate_failure"));
        if (this.callback != null) {
            this.callback.onResult(result);
        }
        this.heartbeatInterval = getProvider().getConfig().heartbeat.interval;
        handleErrorCode(false, isFirstRequest, result.code());
    }

    /**
     * The first branch needs at least one item, a pending action and no token. It applies only the
     * first present item in the order account, bind, prompt, notice, and keeps pending for
     * finishWithData. For example, with account and notice both set, only applyAccount runs, and
     * because notice is non-null the host is not stopped.
     */
    private void applyData(HeartbeatResult data) {
        if ((data.account != null || data.bind != null || data.prompt != null || data.notice != null) && data.pending != null && token.isEmpty()) {
            pendingData = data.pending;
            if (data.account != null) {
                dataApplied = true;
                host.applyAccount(data.account, data.params);
            } else if (data.bind != null) {
                dataApplied = true;
                host.applyBind(data.bind, data.params);
            } else if (data.prompt != null) {
                dataApplied = true;
                host.applyPrompt(data.prompt, data.params);
            } else {
                // A notice alone leaves dataApplied unchanged.
                host.applyNotice(data.notice, data.params);
            }
            if (data.notice == null) {
                resetHost();
            }
        } else {
            // Every present item is applied in order. If nothing has set dataApplied, now or in an
            // earlier call, pending is applied at once and the host refreshed; otherwise pending
            // is kept for finishWithData.
            if (data.account != null) {
                dataApplied = true;
                host.applyAccount(data.account, data.params);
            }
            if (data.bind != null) {
                dataApplied = true;
                host.applyBind(data.bind, data.params);
            }
            if (data.prompt != null) {
                dataApplied = true;
                host.applyPrompt(data.prompt, data.params);
            }
            if (data.notice != null) {
                host.applyNotice(data.notice, data.params);
            }
            if (data.notice == null) {
                resetHost();
            }
            if (!dataApplied) {
                if (data.pending != null) {
                    host.applyPending(data.pending, data.params);
                }
                host.refresh();
            } else {
                pendingData = data.pending;
            }
        }
    }

    /**
     * Reports a duration saved under the last uid, using the newly received token and the user
     * from the last request. It uses execute, not SignCallback, so the answer is not
     * signature-checked.
     */
    private void reportDuration(int duration) {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) return;

        HttpRequest.create()
                .url(HEARTBEAT_URL)
                .param("token", token)
                .param("gid", config.getGameKey())
                .param("uid", user.uid)
                .param("duration", duration + "")
                .param("version", "2")
                .param("sdk_version", VersionInfo.sdkVersionName())
                .param("ptid", getProvider().getConfig().heartbeat.ptid)
                .param("access_token", user.accessToken)
                .execute(HeartbeatResult.class, new ResultCallback<HeartbeatResult>() {
                    @Override
                    public void onResult(AlResult<HeartbeatResult> result) {
                        // The result is ignored: the saved duration is cleared whether the report
                        // succeeded or failed.
                        HeartbeatStore.save(getLastUid(), 0);
                    }
                });
    }

    private void handleResult(AlResult<HeartbeatResult> result) {
        HeartbeatResult data = result.data();
        // A saved duration is reported only when the first token arrives; a later token gives 0.
        // For example, if the token is empty and the store holds 120 for the uid, the token is set
        // first and then reportDuration(120) sends it.
        if (data != null && !TextUtils.isEmpty(data.token)) {
            int duration = TextUtils.isEmpty(token) ? HeartbeatStore.load(getLastUid()) : 0;
            this.token = data.token;
            if (duration > 0) {
                reportDuration(duration);
            }
        }

        // Only a positive interval that differs from the current one is adopted.
        if (data != null && data.interval > 0 && data.interval != heartbeatInterval) {
            Logger.debug("interval update =%s", heartbeatInterval);
            this.heartbeatInterval = data.interval;
        }

        // 100 clears the host's pending state and stops it, 200 refreshes and stops, 201 applies
        // data, 202 applies a forced account or non-forced data once, 203 applies data and
        // schedules a retry, and 402 drops the token so the next request goes without one.
        switch (result.code()) {
            case 100:
                this.host.clearPending();
                this.host.refresh();
                resetHost();
                break;
            case 200:
                this.host.refresh();
                resetHost();
                break;
            case 201:
                if (data == null) {
                    this.host.refresh();
                    resetHost();
                    // This early return, like the one in 203, skips the final store save.
                    return;
                } else {
                    applyData(data);
                }
                break;
            case 202:
                if (data == null) {
                    this.host.refresh();
                    resetHost();
                } else {
                    // A forced account bypasses resultHandled and replaces any host pending state
                    // right away.
                    if (data.account != null && data.account.force) {
                        this.host.clearPending();
                        this.host.applyAccount(data.account, data.params);
                        dataApplied = true;
                        resetHost();
                    } else {
                        if (!resultHandled) {
                            if (data.accountInfo != null && data.detail != null) {
                                this.host.applyAccountInfo(data.accountInfo, data.params, data.detail, data.note);
                            }
                            applyData(data);
                            this.resultHandled = true;
                        }
                    }
                }
                break;
            case 203:
                if (data == null) {
                    resetHost();
                    return;
                } else {
                    applyData(data);
                    this.host.scheduleRetry();
                }
                break;
            case 402:
                this.token = "";
                break;
            default:
                break;
        }
        // Clears the saved duration for the last uid after every handled code except the two
        // null-data returns.
        HeartbeatStore.save(getLastUid(), 0);
    }

    /**
     * Any open failure dialog is dismissed first, so a new result replaces it. Success codes clear
     * the retry count; every other code, including 3 and 402, goes to maybeShowDialog.
     */
    private void handleErrorCode(boolean isText, boolean isFirstRequest, int code) {
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialogShowing = false;
        }
        switch (code) {
            case 100:
            case 200:
            case 201:
            case 202:
            case 203:
                retryCount = 0;
                break;
            default:
                maybeShowDialog(isText, isFirstRequest);
                break;
        }
    }

    /**
     * When the policy is disabled, only AccountGuard is notified. The count rises to maxRetries
     * and stays there. With maxRetries 3, failures one and two stay silent, the third shows the
     * dialog, and each later failure shows it again until a success code resets the count. A first
     * request shows it at once.
     */
    private void maybeShowDialog(boolean isText, boolean isFirstRequest) {
        ServerConfig.FailurePolicy strategy = getProvider().getConfig().failurePolicy;
        if (!strategy.enabled) {
            AccountGuard.onPolicyDisabled();
            return;
        }

        if (isText) return;

        if (retryCount < getProvider().getConfig().failurePolicy.maxRetries) {
            retryCount++;
        }
        if (isFirstRequest || retryCount == strategy.maxRetries) {
            // With two or more buttons, the first two go to the left (negative) and right
            // (positive) slots. With one button, only the left slot is filled. An empty array
            // shows nothing, and null shows a dialog with no button texts.
            if (strategy.buttons != null) {
                if (strategy.buttons.length > 1){
                    ServerConfig.FailurePolicy.Button first = strategy.buttons[0];
                    ServerConfig.FailurePolicy.Button second = strategy.buttons[1];
                    String leftText = null;
                    String rightText = null;
                    String leftAction = null;
                    String rightAction = null;
                    if (first != null) {
                        leftText = first.text;
                        leftAction = first.action;
                    }
                    if (second != null) {
                        rightText = second.text;
                        rightAction = second.action;
                    }
                    showDialog(isFirstRequest, leftText, rightText, leftAction, rightAction);
                } else if (strategy.buttons.length > 0){
                    ServerConfig.FailurePolicy.Button one = strategy.buttons[0];
                    String oneText = null;
                    String oneAction = null;
                    if (one != null) {
                        oneText = one.text;
                        oneAction = one.action;
                    }
                    showDialog(isFirstRequest, oneText, null, oneAction, null);
                }
            } else {
                showDialog(isFirstRequest, null, null, null, null);
            }
        }
    }

    /**
     * Each button passes its action and the original isFirstRequest to onDialogAction. The new
     * dialog replaces the field, so handleErrorCode dismisses only the latest one.
     */
    private void showDialog(boolean isFirstRequest, String leftText, String rightText, String leftAction, String rightAction) {
        ServerConfig.FailurePolicy strategy = getProvider().getConfig().failurePolicy;
        dialog = new DelayedDismissDialog(getProvider().currentActivity(),
                new AbsDialog.Options().title(strategy.header)
                        .negative(leftText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDialogAction(isFirstRequest, leftAction, dialog);
                            }
                        })
                        .positive(rightText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDialogAction(isFirstRequest, rightAction, dialog);
                            }
                        }),
                strategy.message
        );
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dialogShowing = true;
            }
        });
        dialog.show();
    }

    /**
     * "retry" repeats the last stored request, and its result dismisses this dialog through
     * handleErrorCode. "kill_process" stops the service before killing the app. Unknown actions do
     * nothing.
     */
    private void onDialogAction(boolean isFirstRequest, String action, DialogInterface dialog) {
        switch (action) {
            case "retry":
                requestHeartbeat(user, useToken, isFirstRequest, callback);
                break;
            case "kill_process":
                getProvider().getService().stop();
                ProcessUtils.killApp(getProvider().currentActivity());
                break;
            case "exit_popup":
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Only the host is stopped; the manager's own fields are cleared solely by reset().
     */
    private void resetHost() {
        this.host.stop();
    }

    final ActivityProvider getProvider() {
        return ActivityProvider.getInstance();
    }

    /**
     * Uses the current user and the held token, is not a first request and has no callback.
     */
    void start() {
        requestHeartbeat(getProvider().currentUser(), true, false, null);
    }

    void startHeartbeat(UserModel user, boolean useToken, boolean isFirstRequest, ResultCallback<HeartbeatResult> callback) {
        requestHeartbeat(user, useToken, isFirstRequest, callback);
    }

    /**
     * Sends no token and counts as a first request, so any failure shows the dialog at once.
     */
    void startForUser(UserModel user, ResultCallback<HeartbeatResult> callback) {
        requestHeartbeat(user, false, true, callback);
    }

    /**
     * An empty uid returns false and changes nothing. A different numeric uid replaces lastUid and
     * clears the token. A non-numeric uid throws NumberFormatException from parseLong.
     */
    boolean checkUidChanged() {
        String newUID = getProvider().currentUser().uid;
        Logger.debug("olduid=%s,newUID=%s", lastUid, newUID);
        if (TextUtils.isEmpty(newUID)) return false;
        long curUID = Long.parseLong(newUID);
        if (lastUid != curUID) {
            lastUid = curUID;
            token = "";
            return true;
        }
        return false;
    }

    /**
     * The host is refreshed even when no pending action was held.
     */
    void finishWithData(Map<String, Object> data) {
        dataApplied = false;
        if (pendingData != null) {
            host.applyPending(pendingData, data);
        }
        pendingData = null;
        this.host.refresh();
    }

    /**
     * Clears per-user state only; the retry count, interval, user and callback stay.
     */
    void reset() {
        token = "";
        lastUid = -1L;
        dataApplied = false;
        pendingData = null;
        resultHandled = false;
    }

    String getLastUid() {
        return String.valueOf(lastUid);
    }

    /**
     * Defers the real dismiss by 800 ms, posted on the looper of the thread that calls dismiss.
     */
    private static class DelayedDismissDialog extends ConfirmDialog {
        public DelayedDismissDialog(Activity activity, AbsDialog.Options builder, CharSequence msg) {
            super(activity, builder, msg);
        }

        @Override
        public void dismiss() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DelayedDismissDialog.super.dismiss();
                }
            }, 800);
        }
    }
}
