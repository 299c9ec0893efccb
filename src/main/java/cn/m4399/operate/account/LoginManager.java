/*
 * Drives the login, account-switch and re-login flows as one process-wide instance. Each entry
 * point stores the activity, action code and caller callback in shared fields, then asks the
 * server for an oauth model. Depending on the reply it goes one of four ways: an already valid
 * user, the external app opened through GameBoxFragment, one-key login, or a web login page whose
 * URL is probed first. A successful model goes through optional account sync and is saved as the
 * current user, then leads to phone binding or a real-name check. The outcome reaches the caller
 * once, through notifyResult, which also notifies Observable observers. Because this state lives
 * in fields, starting a new flow overwrites the one in progress.
 */
package cn.m4399.operate.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.m4399.operate.GameBoxTips;
import cn.m4399.operate.LoginEvents;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.PrivacyConsent;
import cn.m4399.operate.RealNameState;
import cn.m4399.operate.UiHandler;
import cn.m4399.operate.component.Banner;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityStateUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.ToastUtils;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

class LoginManager extends Observable {
    private static final LoginManager INSTANCE = new LoginManager();
    private static final String USE_QUICK_LOGIN_KEY = "Login.KEY_USE_QUICK_LOGIN";
    private static final String LABEL_INDEX_URL = "https://m.gameapi.example/openapiv2/label-index.html";
    /**
     * Caller callback for the current flow; notifyResult sets it to null after one delivery, so
     * later results only log a warning.
     */
    Callback<UserModel> callback;
    private int titleResId;
    private WeakReference<Activity> activityRef;
    /**
     * Action code given by the caller; LoginDoneCallback compares it with 21 to 24 to decide
     * whether to treat the login as an account switch.
     */
    int action;
    /**
     * The user who was current when switchAccount or loginWithUser began; LoginDoneCallback ends
     * that user's session. startLogin does not set it, so it keeps the value from an earlier flow.
     */
    UserModel previousUser;
    /**
     * Successful result saved by handleLoginResult; LoginDoneCallback reports it later instead of
     * it being reported at once.
     */
    AlResult<UserModel> lastResult;
    /**
     * Set by notifyResult and reset at the start of each flow; LoginDoneCallback skips its work
     * while it is set.
     */
    boolean callbackDone;

    static LoginManager getInstance() {
        return INSTANCE;
    }

    void startLogin(
            Activity activity, int action, final Callback<UserModel> callback) {
        // Reset so this flow can report even if an earlier flow already did.
        callbackDone = false;
        this.activityRef = new WeakReference<>(activity);
        this.action = action;
        this.titleResId = DisplayUtils.stringId("m4399_ope_account_login");
        this.callback = callback;

        final ProgressDialog progressDialog =
                ProgressDialog.show(activity,
                        DisplayUtils.stringId("m4399_ope_loading"));

        final OauthRequest request = new OauthRequest();
        request.requestOauth(true,
                new Callback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        // A failed oauth request is passed on to the caller and the loading dialog
                        // is closed.
                        if (!result.success()) {
                            notifyResult(new AlResult<>(result));
                            dismissDialog(activity, progressDialog);
                            return;
                        }

                        OauthModel model = result.data();
                        // An existing valid session needs no UI: the result is given code 20,
                        // which notifyResult passes through unchanged, and handled like a server
                        // login result.
                        if (model.userValid()) {
                            // If the user is still in login state.
                            handleOauthResult(
                                    new AlResult<>(20, result.success(),
                                            result.message(), result.data()));
                            dismissDialog(activity, progressDialog);
                        } else if (ActivityProvider.getInstance().getConfig().gameBox.forced) {
                            if (ActivityStateUtils.isGameBoxInstalled()) {
                                startActionActivity(
                                        activity, "com.m4399.gamecenter.action.OAUTH");
                            } else {
                                GameBoxTips.show(activity,
                                        DisplayUtils.stringId("m4399_ope_game_box_login"));
                            }
                            dismissDialog(activity, progressDialog);
                        } else if (ActivityStateUtils.isGameBoxInstalled()
                                && ActivityProvider.getInstance().getConfig().gameBox.preferred) {
                            startActionActivity(activity, "com.m4399.gamecenter.action.OAUTH");
                            dismissDialog(activity, progressDialog);
                        } else {
                            // Otherwise one-key login is tried first when enabled;
                            // OnekeyCheckCallback falls back to the probed web page.
                            if (isQuickLoginEnabled()) {
                                tryOnekeyLogin(
                                        activity, progressDialog, request, model);
                            } else {
                                validateWebUrls(activity, progressDialog,
                                        model.webMainUrl,
                                        model.webBackupUrl, request);
                            }
                        }
                    }
                });
    }

    void clearQuickLoginFlag() {
        Prefs.putBoolean(USE_QUICK_LOGIN_KEY, false);
    }

    /**
     * Quick login is on when the saved login type is "phone" or "quick"; otherwise the stored flag
     * decides, and it reads as true if never written. Example: the default type with no flag
     * stored gives true, but after clearQuickLoginFlag it gives false.
     */
    boolean isQuickLoginEnabled() {
        String loginType = Prefs.getString("key_login_type", "4399");
        if ("phone".equals(loginType)
                || "quick".equals(loginType)) {
            return true;
        }
        return Prefs.getBoolean(USE_QUICK_LOGIN_KEY, true);
    }

    void switchAccount(Activity activity, int action,
                       final Callback<UserModel> callback) {
        callbackDone = false;
        this.activityRef = new WeakReference<>(activity);
        this.action = action;
        // The user before the switch is kept so LoginDoneCallback can end that user's session
        // afterwards.
        this.previousUser = ActivityProvider.getInstance().currentUser();
        this.titleResId = DisplayUtils.stringId("m4399_ope_account_switch");
        this.callback = callback;

        // These external-app checks run before any network request, whereas startLogin makes them
        // only after the server reports no valid user.
        if (ActivityProvider.getInstance().getConfig().gameBox.forced) {
            if (ActivityStateUtils.isGameBoxInstalled()) {
                startActionActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                GameBoxTips.show(activity,
                        DisplayUtils.stringId("m4399_ope_index_switch_account_msg"));
            }
            return;
        }
        if (ActivityStateUtils.isGameBoxInstalled()
                && ActivityProvider.getInstance().getConfig().gameBox.preferred) {
            startActionActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            return;
        }

        final ProgressDialog progressDialog =
                ProgressDialog.show(activity, DisplayUtils.stringId("m4399_ope_loading"));

        final OauthRequest request = new OauthRequest();
        // switchAccount sends no current state and, unlike startLogin, never checks userValid on
        // the reply.
        request.requestOauth(false, new Callback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                if (result.success()) {
                    OauthModel model = result.data();
                    if (isQuickLoginEnabled()) {
                        tryOnekeyLogin(
                                activity, progressDialog, request, model);
                    } else {
                        validateWebUrls(activity, progressDialog, model.webMainUrl,
                                model.webBackupUrl, request);
                    }
                } else {
                    notifyResult(new AlResult<>(result));
                    dismissDialog(activity, progressDialog);
                }
            }
        });
    }

    private void startActionActivity(Activity activity, String action) {
        // Opens GameBoxFragment in a translucent activity and passes it the intent action string
        // the external app should handle.
        AbsActivity.with(activity, OperateActivity.class)
                .fragment(GameBoxFragment.class)
                .extra(GameBoxFragment.KEY_ACTION_OAUTH, action)
                .theme(DisplayUtils.styleId("m4399.Operate.Theme.Activity.Translucent"))
                .start();
    }

    void loginWithUser(
            Activity activity, UserModel user, int action,
            final Callback<UserModel> callback) {
        callbackDone = false;
        this.activityRef = new WeakReference<>(activity);
        // An invalid user goes straight to the given callback with BAD. This skips notifyResult's
        // code mapping and leaves this.callback and action from any earlier flow untouched.
        if (!user.isValid()) {
            callback.onResult(new AlResult<>(AlResult.BAD, user));
            return;
        }

        this.action = action;
        this.previousUser = ActivityProvider.getInstance().currentUser();
        this.callback = callback;
        final OauthRequest request = new OauthRequest();
        // The reply goes to OauthResultCallback, which runs LoginValidator before
        // handleOauthModel.
        request.requestWithUser(user, new OauthResultCallback(this, activity));
    }

    /**
     * An empty model or invalid user ends the current session without clearing the stored login,
     * and the failure is reported with an empty UserModel.
     */
    void handleOauthResult(AlResult<OauthModel> result) {
        OauthModel model = result.data();
        if (model == null || !model.userModel.isValid()) {
            AccountSession.updateSession(
                    ActivityProvider.getInstance().currentUser(), false);
            notifyResult(new AlResult<>(result, new UserModel()));
            return;
        }

        handleOauthModel(model);
    }

    void openBindPhone() {
        // Uses the activity held by the weak reference; the binding result goes to
        // BindPhoneCallback, then on to privacy consent, then to LoginDoneCallback.
        LoginBindPhone.start(activityRef.get(), new BindPhoneCallback(this));
    }


    private void tryOnekeyLogin(
            Activity activity, Dialog dialog, OauthRequest request, OauthModel model) {
        callbackDone = false;

        // The availability check comes first; OnekeyCheckCallback either fetches the one-key info
        // or falls back to the web page.
        OnekeyLogin onekey = new OnekeyLogin();
        onekey.checkAvailable(
                new OnekeyCheckCallback(this, onekey, activity, dialog, model, request));
    }

    /**
     * Shared end point for every valid oauth model. If the starting activity is no longer active,
     * the flow fails with code 3, which notifyResult reports as 25.
     */
    void handleOauthModel(final OauthModel model) {
        Activity activity = activityRef.get();
        if (!ActivityStateUtils.isActive(activity)) {
            notifyResult(new AlResult<>(
                    3,
                    false,
                    DisplayUtils.stringId("m4399_error_broken_state"),
                    new UserModel()));
            return;
        }

        // When the model needs syncing, AccountSync produces the final UserModel asynchronously;
        // otherwise the model's own user is used.
        if (model.needSync()) {
            new AccountSync().sync(activity, model,
                    new Callback<UserModel>() {
                        @Override
                        public void onResult(AlResult<UserModel> result) {
                            handleLoginResult(result);
                        }
                    });
        } else {
            handleLoginResult(new AlResult<>(AlResult.OK, model.userModel));
        }
    }

    /**
     * Failures go straight to the caller. A success is saved as the current user, added to the
     * username history and kept in lastResult for LoginDoneCallback to report.
     */
    private void handleLoginResult(AlResult<UserModel> result) {
        if (!result.success()) {
            notifyResult(result);
            return;
        }

        UserModel user = result.data();
        lastResult = result;
        saveUser(user);

        LoginValidator.reset();
        LoginEvents.onLogin();

        // idCardState 3 or 4 together with validateState 1 goes straight to phone binding and
        // marks the real name as verified. Any other combination clears that mark and lets the
        // real-name check choose between a toast, phone binding or nothing.
        if ((user.idCardState == 3 || user.idCardState == 4)
                && user.validateState == 1) {
            openBindPhone();
            ActivityProvider.getInstance().realName().setVerified(true);
        } else {
            ActivityProvider.getInstance().realName().setVerified(false);
            ActivityProvider.getInstance().realName()
                    .check(user, new Callback<RealNameState>() {
                        @Override
                        public void onResult(AlResult<RealNameState> result) {
                            if (RealNameResults.shouldShowMessage(result)) {
                                ToastUtils.show(result.message());
                            } else if (RealNameResults.shouldBindPhone(result)) {
                                openBindPhone();
                            }
                        }
                    });
        }
    }

    void requestPrivacyConsent(
            @NonNull Callback<Void> listener) {
        Activity activity = activityRef.get();
        // If the activity is gone, the listener is never called and the flow stops here without
        // reporting.
        if (!ActivityStateUtils.isActive(activity)) {
            return;
        }

        PrivacyConsent.getInstance().request(activity, listener);
    }

    private void saveUser(UserModel user) {
        ActivityProvider.getInstance().setCurrentUser(user);
        UsernameHistory.save(user.name);
    }

    /**
     * Delivers at most once per flow. Codes 0, 100 and 200 become 16; codes 18, 20, 22, 23, 26,
     * 607 and 608 pass through; any other code becomes 25. Codes 607 and 608 are always reported
     * as failures, so a successful result with code 607 reaches the caller as code 607 with
     * success false.
     */
    void notifyResult(AlResult<UserModel> result) {
        if (callback != null) {
            callbackDone = true;

            UserModel user = result.data();
            final int code = result.code();
            // Map the raw result code to the code reported to the caller.
            int resultCode;
            if (code == 0
                    || code == 200
                    || code == 100) {
                resultCode = 16;
            } else if (code == 22
                    || code == 18
                    || code == 20
                    || code == 23
                    || code == 26
                    || code == 607
                    || code == 608) {
                resultCode = result.code();
            } else {
                resultCode = 25;
            }

            // The field is cleared before the callback runs, so a nested notifyResult from inside
            // it only logs.
            Callback<UserModel> cb = callback;
            callback = null;
            boolean success = resultCode != 607
                    && resultCode != 608
                    && result.success();

            cb.onResult(new AlResult<>(resultCode, success, result.message(), user));
            // setChanged must come first, or Observable.notifyObservers delivers nothing;
            // observers receive whatever user data the result carries.
            setChanged();
            notifyObservers(user);
        } else {
            Logger.warn("WARNING: Login callback is NULL!");
        }
    }

    /**
     * Probes the main URL, and the backup through UrlFallbackCallback; the first URL that passes
     * is opened as the login page, otherwise the failure is reported. The dialog is closed either
     * way.
     */
    final void validateWebUrls(final Activity activity,
                               final Dialog dialog,
                               final String main,
                               final String backup,
                               final OauthRequest request) {
        request.validateUrls(main,
                backup,
                new Callback<String>() {
                    @Override
                    public void onResult(AlResult<String> result) {
                        if (result.success()) {
                            openLoginWeb(activity, result.data());
                        } else {
                            notifyResult(new AlResult<>(result));
                        }
                        dismissDialog(activity, dialog);
                    }
                });
    }

    void dismissDialog(Activity activity, Dialog dialog) {
        // The dialog is touched only while its activity is active; exceptions from dismiss are
        // printed and swallowed.
        if (ActivityStateUtils.isActive(activity)
                && dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    final void openLoginWeb(Activity activity, String url) {
        HtmlFragment.builder()
                .fragment(LoginWebFragment.class)
                .title(titleResId)
                .url(url)
                .start(activity, OperateActivity.class);
    }

    void showGreeting(UserModel user) {
        try {
            final TextView greeting = (TextView) AppConfig.inflate(DisplayUtils.layoutId("m4399_ope_banner_login_greeting"));
            // The view is inflated before this check, and nothing is shown when the user has no
            // greeting.
            if (TextUtils.isEmpty(user.greeting)) {
                return;
            }

            greeting.setText(user.greeting);
            greeting.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @SuppressLint("RtlHardcoded")
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself so the line check runs once; returning
                            // false cancels this draw so the view is drawn again with the new
                            // gravity.
                            greeting.getViewTreeObserver().removeOnPreDrawListener(this);
                            if (greeting.getLineCount() > 1) {
                                greeting.setGravity(Gravity.LEFT);
                            }
                            return false;
                        }
                    });

            // The width comes from the login activity's resources; if that activity has been
            // collected, the resulting exception is caught below.
            final Banner banner = Banner.create().view(greeting).gravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .animation(android.R.style.Animation_Toast)
                    .width(activityRef.get().getResources().getDimensionPixelOffset(
                            DisplayUtils.dimenId("m4399_ope_login_banner_width")))
                    .delay(1000L);

            // Shown one second later for three seconds, in addition to the delay(1000L) set on the
            // banner.
            UiHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            banner.show(3000L);
                        }
                    },
                    1000);
        } catch (Throwable ignored) {
            // Failures while showing the greeting banner are ignored.
        }
    }

    /**
     * Requests the login-window labels for the current user and hands the parsed LoginLabel
     * straight to the listener.
     */
    void requestLabelIndex(final Callback<LoginLabel> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("device", ActivityProvider.getInstance().deviceId());
        params.put("state", ActivityProvider.getInstance().currentUser().state);
        params.put("key", "sdk_login_window");

        HttpRequest
                .create()
                .url(LABEL_INDEX_URL).params(params).execute(LoginLabel.class, listener);
    }
}
