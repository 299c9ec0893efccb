package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.ResultCallback;

/**
 * Shows a page's video full screen, in a dialog over the user center, until the page hides it;
 * the back key tells the caller that the player left it.
 */
public final class FullscreenVideo {
    /**
     * The video dialog on show, or null; show replaces it, so at most one is held.
     */
    private static Dialog dialog;

    private FullscreenVideo() {
    }

    /**
     * @param tracker the page's lifecycle tracking, which goes on as it is: the video stays in the
     *                same activity
     */
    public static void show(Activity activity, WebViewLifecycleCallbacks tracker, View video,
                            final ResultCallback<Void> onLeave) {
        // A video still shown is closed first, so the old dialog is not left open behind the new
        // one.
        hide();
        dialog = new Dialog(activity, DisplayUtils.styleId("m4399.Operate.Theme.FullScreen"));
        dialog.setContentView(video);
        // Only a cancel, such as the back key, reaches onLeave; hide dismisses and does not call
        // it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                onLeave.onResult(AlResult.OK);
            }
        });
        dialog.show();
    }

    public static void hide() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
