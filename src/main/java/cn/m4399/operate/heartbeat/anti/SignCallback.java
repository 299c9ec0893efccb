/*
 * Checks a heartbeat response before HeartbeatManager acts on it. On an abnormal device it shows a
 * quit dialog and stops the service. Otherwise a missing response or a failed signature check goes
 * to onValidateFailure, and a valid or unsigned-but-allowed response goes to handleResponse.
 */
package cn.m4399.operate.heartbeat.anti;

import android.text.TextUtils;

import cn.m4399.operate.SignUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpResponse;

import org.json.JSONObject;

class SignCallback implements ResultCallback<HttpResponse> {
    final HeartbeatManager manager;
    final boolean isFirstRequest;

    SignCallback(HeartbeatManager manager, boolean isFirstRequest) {
        this.manager = manager;
        this.isFirstRequest = isFirstRequest;
    }

    @Override
    public void onResult(AlResult<HttpResponse> result) {
        // Runs before the response is read, so neither manager method is called in this case.
        if (DeviceInfo.isAbnormal()) {
            new ConfirmDialog(manager.getProvider().currentActivity(),
                    new AbsDialog.Options()
                            .title(DisplayUtils.getString("m4399_ope_warning"))
                            .positive(DisplayUtils.getString("m4399_ope_quit_game"), new QuitClickListener(this)),
                    DisplayUtils.getString("m4399_ope_anti_error")).show();
            manager.getProvider().getService().stop();

            return;
        }
        HttpResponse response = result.data();
        if (response == null) {
            manager.onValidateFailure(isFirstRequest);
            return;
        }

        JSONObject json = response.json();
        String sign = json.optString("sign");
        // A response without a sign is accepted unchecked only when the configuration does not
        // require signing.
        if (TextUtils.isEmpty(sign)) {
            if (manager.getProvider().getConfig().heartbeat.signRequired) {
                manager.onValidateFailure(isFirstRequest);
            } else {
                manager.handleResponse(result.success(), json);
            }
            return;
        }

        // Newlines and tabs are stripped so the check runs on compact JSON. The sign must be the
        // first key, or come straight after a comma.
        String body = response.body().replaceAll("\n", "").replaceAll("\t", "");
        if (!body.startsWith("{\"sign") && !body.contains(",\"sign")) {
            manager.onValidateFailure(isFirstRequest);
            return;
        }

        // The sign entry is cut out of the raw body; the rest plus the key must hash to the sign
        String signEntry = body.substring(
                body.startsWith("{\"sign") ? 0 : body.indexOf(",\"sign"),
                body.indexOf(sign + "\"") + (sign + "\"").length()
        );

        // For {"code":200,"sign":"abc"}, removing the entry ,"sign":"abc" leaves {"code":200},
        // which is then hashed with the key appended.
        String resultSign =
                SignUtils.sign(
                        body.replace(signEntry, "")
                                + manager
                                .getProvider()
                                .getConfig().heartbeat.signKey
                );
        // The match is an exact, case-sensitive string comparison.
        if (sign.equals(resultSign)) {
            manager.handleResponse(result.success(), json);
        } else {
            manager.onValidateFailure(isFirstRequest);
        }
    }
}
