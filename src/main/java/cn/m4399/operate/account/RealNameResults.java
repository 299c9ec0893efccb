package cn.m4399.operate.account;

import android.text.TextUtils;

import cn.m4399.operate.RealNameState;
import cn.m4399.operate.support.AlResult;

/**
 * What a login does with the real-name check's result: a failure with a message is shown and ends
 * the login; a passed check goes on to the bind-phone step.
 */
final class RealNameResults {
    private RealNameResults() {
    }

    static boolean shouldShowMessage(AlResult<RealNameState> result) {
        // A failure with an empty message is not shown.
        return !result.success() && !TextUtils.isEmpty(result.message());
    }

    static boolean shouldBindPhone(AlResult<RealNameState> result) {
        // Only a passed check reaches the bind-phone step.
        return result.success();
    }
}
