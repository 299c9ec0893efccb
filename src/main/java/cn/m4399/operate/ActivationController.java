/*
 * Runs a remote activation check for the current device and user state. The outcome decides what
 * happens next. If the check is refused, it shows a blocking intercept dialog. If it is allowed
 * but flagged for a check and the skip condition is not met, it shows a confirm dialog that waits
 * on activity lifecycle events. Otherwise it reports activation and completes the caller's
 * callback with OK. start() begins the flow, and cancel() dismisses any shown dialog and sets a
 * flag that stops later dialogs and callback results.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.ServerConfig;
import cn.m4399.operate.support.ActivityStateUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivationController implements CancellableTask {
    final Activity activity;
    private final Callback<Void> callback;

    /**
     * Set only by cancel(). Once true, finish and both show-if-needed methods return early, so a
     * reply or dialog action that arrives late never reaches the caller's callback.
     */
    private boolean cancelled;
    /**
     * Both dialog references are kept only so cancel() can dismiss whatever is on screen. A rerun
     * of start() can replace the intercept dialog with a new one.
     */
    private AbsDialog interceptDialog;
    private AbsDialog confirmDialog;

    ActivationController(@NonNull Activity activity, @NonNull Callback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Maps the flag to AlResult.OK or AlResult.BAD. Callers include proceed, a failed check
     * request and the intercept dialog's close button.
     */
    void finish(boolean isOk) {
        if (cancelled) return;

        callback.onResult(isOk ? AlResult.OK : AlResult.BAD);
    }

    /**
     * Fire-and-forget call that sends the same device and state parameters as the check request.
     * Its response, success or failure, is ignored.
     */
    private void reportActivated() {
        ActivationRequests.newReportRequest(activity, new Requester<JsonModel>() {
            @Override
            public void request(@NonNull Callback<JsonModel> callback) {
                HashMap<String, String> params = new HashMap<>();
                params.put("device", ActivityProvider.getInstance().deviceId());
                params.put("state", ActivityProvider.getInstance().currentUser().state);
                HttpRequest.create().url("https://m.4399api.com/openapiv2/dujia-activated.html").params(params).execute(JsonModel.class, callback);
            }
        }, new Callback<JsonModel>() {
            @Override
            public void onResult(AlResult<JsonModel> result) {
                // Ignore the result of activated report.
            }
        }).execute();
    }

    /**
     * The report is sent before finish and regardless of the cancelled flag, because only finish
     * checks it. This is also called from ActivityWatcher once the watched activity resumes with
     * the skip condition met.
     */
    final void proceed() {
        reportActivated();
        finish(true);
    }

    private void checkActivation(@NonNull Callback<ActivationCheckResult> callback) {
        ActivationRequests.newCheckRequest(activity, new Requester<ActivationCheckResult>() {
            @Override
            public void request(@NonNull Callback<ActivationCheckResult> callback) {
                HashMap<String, String> params = new HashMap<>();
                params.put("device", ActivityProvider.getInstance().deviceId());
                params.put("state", ActivityProvider.getInstance().currentUser().state);
                HttpRequest.create().url("https://m.4399api.com/openapiv2/dujia-check.html").params(params).execute(ActivationCheckResult.class, callback);
            }
        }, callback).execute();
    }

    /**
     * For example, allow=true and need_check=true with no skip condition gives the confirm dialog.
     * allow=true and need_check=false proceeds at once. allow=false always gives the intercept
     * dialog, whatever need_check says.
     */
    private void handleCheckResult(@NonNull ActivationCheckResult result) {
        if (result.isAllow()) {
            if (result.isNeedCheck() && !shouldSkipIntercept()) showConfirmIfNeeded();
            else proceed();
        } else {
            showInterceptIfNeeded(result);
        }
    }

    /**
     * && binds tighter than ||, so the secondary state only counts when extraCheckEnabled is set.
     * The primary state alone is always enough.
     */
    final boolean shouldSkipIntercept() {
        return ActivityStateUtils.isPrimaryStateMet() ||
                ActivityProvider.getInstance().getConfig().activation.extraCheckEnabled && ActivityStateUtils.isSecondaryStateMet();
    }

    private void showInterceptIfNeeded(@NonNull final ActivationCheckResult result) {
        if (cancelled) return;

        showInterceptDialog(result);
    }

    private void showInterceptDialog(@NonNull final ActivationCheckResult result) {
        AbsDialog.Options builder = new AbsDialog.Options()
                .layout(DisplayUtils.layoutId("m4399_ea_activation_intercept_dialog"))
                .width(DisplayUtils.dimen("m4399_dialog_width_304"))
                .cancelable(false);
        // The dialog keeps this controller so its close button can call finish(false) and its
        // countdown can rerun start().
        interceptDialog = new ActivationInterceptDialog(this, activity, builder, result);
        interceptDialog.show();
    }

    private void showConfirmIfNeeded() {
        if (cancelled) return;

        showConfirmDialog();
    }

    private void showConfirmDialog() {
        final ServerConfig.ActivationConfig config = ActivityProvider.getInstance().getConfig().activation;

        AbsDialog.Options builder = new AbsDialog.Options()
                .message(config.message)
                .width(DisplayUtils.dimen("m4399_ope_dialog_width_304"))
                .theme(DisplayUtils.styleId("m4399.Theme.Dialog.Base"))
                .cancelable(false)
                .positive(config.buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opening this page takes the user away from the cached activity. When it
                        // resumes, ActivityWatcher re-evaluates shouldSkipIntercept.
                        new PageLauncher().url(config.url + "")
                                .returnText(DisplayUtils.getString(DisplayUtils.stringId("m4399_action_return")))
                                .enabled(true)
                                .launch(activity);
                    }
                });

        // ActivityWatchDialog registers a lifecycle watcher in setupViews, so the flow continues
        // only through a later onActivityResumed.
        confirmDialog = new ActivityWatchDialog(this, activity, builder);
        confirmDialog.show();
    }

    @Override
    public void start() {
        // A failed request finishes with BAD; a successful one is handed to handleCheckResult. The
        // same entry is reused by DismissTask to redo the whole check after a countdown.
        checkActivation(new Callback<ActivationCheckResult>() {
            @Override
            public void onResult(AlResult<ActivationCheckResult> result) {
                if (result.success()) handleCheckResult(result.data());
                else finish(false);
            }
        });
    }

    /**
     * An in-flight check is not stopped here. When it returns, the flag keeps it from showing
     * dialogs or reporting a result.
     */
    @Override
    public void cancel() {
        if (null != interceptDialog) {
            interceptDialog.dismiss();
            interceptDialog = null;
        }

        if (null != confirmDialog) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        cancelled = true;
    }

    /**
     * Parsed reply of the check request. isSuccess passes when the headers object carries code 200
     * according to JsonChecker.
     */
    static class ActivationCheckResult implements ResponseModel {
        private String content;
        private String buttonName;
        private String buttonFunc;
        private JSONObject enterConfig;
        private boolean allow;
        private boolean needCheck;
        /**
         * Boxed so that an absent countdown stays null, which tells the intercept dialog to
         * schedule no automatic dismissal.
         */
        private Long countdown;

        private ActivationCheckResult() {
        }

        @Override
        public boolean isSuccess(int status, JSONObject headers) {
            return new JsonChecker().expect(200, "code").check(headers);
        }

        /**
         * Only the first entry of config.buttons is read. When config is not an object, content
         * and all button fields stay null. When it is an object, a missing content key gives an
         * empty string.
         */
        @Override
        public void parse(JSONObject data) {
            allow = data.optBoolean("allow", false);
            needCheck = data.optBoolean("need_check", false);
            Object ob = data.opt("config");

            if (ob instanceof JSONObject) {
                JSONObject config = (JSONObject) ob;
                JSONArray btns = config.optJSONArray("buttons");
                JSONObject button;
                if (null != btns && null != (button = btns.optJSONObject(0))) {
                    buttonName = button.optString("name");
                    buttonFunc = button.optString("func");
                    enterConfig = button.optJSONObject("enter");
                }

                content = config.optString("content");
            }

            // The has check keeps countdown null when the key is absent. A present value that is
            // not numeric becomes 0 through optLong.
            if (data.has("countdown"))
                countdown = data.optLong("countdown");
        }

        public boolean isAllow() {
            return allow;
        }

        public boolean isNeedCheck() {
            return needCheck;
        }

        @Nullable
        public String getContent() {
            return content;
        }

        @Nullable
        public String getButtonName() {
            return buttonName;
        }

        @Nullable
        public String getButtonFunc() {
            return buttonFunc;
        }

        @Nullable
        public JSONObject getEnterConfig() {
            return enterConfig;
        }

        @Nullable
        public Long getCountdown() {
            return countdown;
        }
    }
}
