/*
 * Shows a confirm dialog with the given message and a single button, whose text comes from a
 * string resource and whose click only dismisses the dialog.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Tells the player that what they asked for needs the game box app.
 */
public final class GameBoxTips {
    private GameBoxTips() {
    }

    public static void show(Activity activity, int messageId) {
        // The resource id is turned into its text first, then the message overload builds the
        // dialog.
        show(activity, DisplayUtils.getString(messageId));
    }

    public static void show(Activity activity, CharSequence message) {
        new ConfirmDialog(activity, new AbsDialog.Options()
                .message(message)
                .positive(DisplayUtils.getString("m4399_ope_action_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })).show();
    }
}
