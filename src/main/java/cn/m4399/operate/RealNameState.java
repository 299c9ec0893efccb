package cn.m4399.operate;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.DisplayUtils;

/**
 * The real-name state of the logged-in user, checked after each login.
 */
public class RealNameState {
    /**
     * The validate state of a user whose real name is verified.
     */
    static final int VALIDATE_VERIFIED = 1;

    private boolean verified;

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void reset() {
        verified = false;
    }

    /**
     * Answers this state: OK for a logged-in user, verified when marked so or when the user's real
     * name is; a failure with its message when there is no user to check.
     */
    public void check(UserModel user, Callback<RealNameState> callback) {
        if (!user.isValid()) {
            callback.onResult(new AlResult<>(AlResult.BAD.code(), false,
                    DisplayUtils.getString("m4399_error_broken_state"), this));
            return;
        }

        verified = verified || user.validateState == VALIDATE_VERIFIED;
        callback.onResult(new AlResult<>(AlResult.OK.code(), true, "", this));
    }
}
