package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * A page of the user center in its own panel ({@link HtmlDialogHelper#setupContainer}), closed by
 * the close-html broadcast, which {@link #closeAll()} sends to every page and panel.
 */
public class BaseHtmlCloseDialog extends HtmlDialog {
    private final boolean htmlMode;
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any close-html broadcast dismisses this page, including one that closeAll() of this
            // same page sends.
            dismiss();
        }
    };

    /**
     * @param htmlMode the page fills its panel edge to edge
     * @param layerType the page's {@link android.view.View} layer type
     */
    public BaseHtmlCloseDialog(Activity activity, boolean htmlMode, String url, int layerType) {
        super(activity, url, layerType, new Options()
                .layout(DisplayUtils.layoutId("m4399_ope_html_close_dialog"))
                .theme(DisplayUtils.styleId("m4399.Operate.UserCenterDialog.Theme")));
        // show(), dismiss() and closeAll() all rely on the owner activity set here.
        setOwnerActivity(activity);
        this.htmlMode = htmlMode;
    }

    @Override
    protected void initView() {
        super.initView();
        HtmlDialogHelper.setupContainer(getOwnerActivity(), findViewById(DisplayUtils.resourceId("m4399_ope_id_parent")), htmlMode);
    }

    @Override
    public void show() {
        super.show();
        // The receiver is registered on every show; dismiss() unregisters it before the dialog
        // goes.
        getOwnerActivity().registerReceiver(closeReceiver, HtmlDialogHelper.buildCloseHtmlFilter());
    }

    @Override
    public void dismiss() {
        // Unregisters first so a dismissed page no longer reacts to close broadcasts.
        DialogWindowHelper.unregisterCloseReceiver(getOwnerActivity(), closeReceiver);
        super.dismiss();
    }

    protected void closeAll() {
        HtmlDialogHelper.sendCloseHtmlBroadcast(getOwnerActivity());
    }
}
