package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.support.ActivityStateUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

/**
 * Lets the login of a known user go on while its activity runs, and refuses it with code 5 once
 * {@link #MAX_VALIDATIONS} such logins were validated since the last finished one.
 */
final class LoginValidator {
    static final int CODE_TOO_MANY = 5;
    static final int MAX_VALIDATIONS = 5;
    private static int validations;

    private LoginValidator() {
    }

    static void validate(Activity activity, Callback<Void> callback) {
        // An inactive activity is refused without being counted.
        if (!ActivityStateUtils.isActive(activity)) {
            callback.onResult(AlResult.BAD);
        } else if (validations >= MAX_VALIDATIONS) {
            callback.onResult(new AlResult<Void>(CODE_TOO_MANY, false, ""));
        } else {
            validations++;
            callback.onResult(AlResult.OK);
        }
    }

    /**
     * A login finished: the count starts again.
     */
    static void reset() {
        validations = 0;
    }
}
