package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.net.Uri;
import android.view.View;

import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * The second panel of the user center: a page beside the main one, with a title when its options
 * give one; the close broadcasts close it.
 */
public class ViceDialog extends HtmlDialog {
    private final boolean showClose;
    private BroadcastReceiver closeReceiver;

    public ViceDialog(Activity activity, String url, boolean showClose) {
        this(activity, url, new Options(), showClose);
    }

    public ViceDialog(Activity activity, String url, Options options, boolean showClose) {
        super(activity, url, View.LAYER_TYPE_NONE, options.layout(DisplayUtils.layoutId("m4399_ope_vice_dialog"))
                .theme(DisplayUtils.styleId("m4399.Operate.UserCenterDialog.Theme")));
        // The owner activity is where the close receiver is registered and removed.
        setOwnerActivity(activity);
        this.showClose = showClose;
    }

    @Override
    protected void initView() {
        super.initView();
        DialogWindowHelper.setupDialogWindow(this, false, showClose);
    }

    @Override
    public void show() {
        super.show();
        // Each show registers a new receiver, which dismiss removes.
        closeReceiver = DialogWindowHelper.registerCloseReceiver(getOwnerActivity(), this, "vice");
    }

    @Override
    public void dismiss() {
        // The receiver goes before the dialog, so a close broadcast cannot reach a dismissed
        // panel.
        DialogWindowHelper.unregisterCloseReceiver(getOwnerActivity(), closeReceiver);
        super.dismiss();
    }

    /**
     * The page's URL with the account that it is for, and whether that account has a phone bound.
     */
    static String forAccount(String url, String uid, boolean hasMobile) {
        // Parameters are appended, not replaced: "page?x=1", uid 7, false gives
        // "page?x=1&uid=7&mobile=false".
        return Uri.parse(url).buildUpon().appendQueryParameter("uid", uid)
                .appendQueryParameter("mobile", String.valueOf(hasMobile)).toString();
    }
}
