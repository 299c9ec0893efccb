package cn.m4399.operate.support;

import android.content.Context;
import android.widget.Toast;

/**
 * Tells the player that a login was refused after too many validations.
 */
public final class ValidationFailures {
    private ValidationFailures() {
    }

    public static void handle(Context context) {
        // The message is looked up by name in the host package on every call.
        Toast.makeText(context, DisplayUtils.getString("m4399_ope_login_validate_failed"), Toast.LENGTH_LONG).show();
    }
}
