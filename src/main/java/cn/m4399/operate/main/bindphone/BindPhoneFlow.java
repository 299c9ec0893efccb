/*
 * Opens the phone-binding web page and checks whether the current user has a bound phone, each
 * through an HTTP request carrying the device id and the current user's state. bindPhone parks the
 * caller's listener on ActivityProvider before opening BindPhoneFragment, which reports the final
 * result when it is destroyed; checkBindStatus answers the listener directly. Both map server
 * outcomes onto listener codes, with 2 for bound and 3 for failure.
 */
package cn.m4399.operate.main.bindphone;

import android.app.Activity;

import cn.m4399.operate.JsonModel;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.account.AccountErrorHandler;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.support.ActivityStateUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;

public class BindPhoneFlow {

    private static final String TYPE_SAFE_BIND_PHONE = "SAFE_BIND_PHONE";

    private static final String BIND_PHONE_URL = "https://m.sdk-api.example/openapiv2/oauth-geturl.html";
    public static final String USER_INFO_CHECK_URL = "https://m.sdk-api.example/openapiv2/oauth-userInfoCheck.html";


    public static void bindPhone(final Activity activity, final OpeResultListener listener) {
        // An inactive activity ends the call silently: no request is made and the listener is
        // never called.
        if (!ActivityStateUtils.isActive(activity)) {
            return;
        }
        final ProgressDialog dialog = new ProgressDialog(activity, DisplayUtils.stringId("m4399_ope_loading"));
        dialog.show();

        HashMap<String, String> params = new HashMap<>();
        params.put("device", ActivityProvider.getInstance().deviceId());
        params.put("state", ActivityProvider.getInstance().currentUser().state);
        params.put("type", TYPE_SAFE_BIND_PHONE);

        HttpRequest.create().url(BIND_PHONE_URL)
                .params(params)
                .execute(JsonModel.class, new ResultCallback<JsonModel>() {
                    @Override
                    public void onResult(AlResult<JsonModel> result) {
                        // The progress dialog is dismissed first so that it closes on every
                        // outcome.
                        dialog.dismiss();
                        if (result.code() == 200) {
                            // Stored here because the fragment is started without the listener;
                            // BindPhoneFragment.onDestroy fetches it from ActivityProvider to
                            // report the result.
                            ActivityProvider.getInstance().setResultListener(listener);
                            // Opens BindPhoneFragment inside OperateActivity at the url field of
                            // the response JSON, with request code 2.
                            HtmlFullScreenFragment.builder()
                                    .fragment(BindPhoneFragment.class)
                                    .url(result.data().json().optString("url"))
                                    .requestCode(2)
                                    .start(activity, OperateActivity.class);
                        } else if (result.code() == BindPhoneFragment.CODE_ALREADY_BOUND) {
                            // Server code CODE_ALREADY_BOUND (201) is reported as 2, the same code
                            // checkBindStatus gives for a bound phone.
                            listener.onResult(2, DisplayUtils.getString(DisplayUtils.stringId("m4399_ope_bind_phone_has_bound")));
                        } else {
                            listener.onResult(3, result.message());

                            // let the account module handle the failure code
                            AccountErrorHandler.handle(activity, result.code(), result.message());
                        }
                    }
                });
    }

    /**
     * Unlike bindPhone, this shows no progress dialog and checks no activity state; under a 200
     * response a bind_phone value of exactly "1" gives code 2 and anything else gives 0, so
     * bind_phone "0" yields 0.
     */
    public static void checkBindStatus(final OpeResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("state", ActivityProvider.getInstance().currentUser().state);
        params.put("device", ActivityProvider.getInstance().deviceId());

        HttpRequest.create().url(USER_INFO_CHECK_URL)
                .params(params)
                .execute(JsonModel.class, new ResultCallback<JsonModel>() {
                    @Override
                    public void onResult(AlResult<JsonModel> result) {
                        // Each branch calls the listener first; after that, AccountErrorHandler
                        // gets every result code, 200 included, with the current activity because
                        // no activity is passed in.
                        if (result.code() == 200) {
                            boolean isBindPhone = "1".equals(result.data().json().optString("bind_phone"));
                            listener.onResult(isBindPhone ? 2 : 0, result.message());
                        } else if (result.code() == 606) {
                            listener.onResult(6, result.message());
                        } else {
                            listener.onResult(3, result.message());
                        }

                        // let the account module handle the result code
                        AccountErrorHandler.handle(ActivityProvider.getInstance().currentActivity(), result.code(), result.message());
                    }
                });
    }
}
