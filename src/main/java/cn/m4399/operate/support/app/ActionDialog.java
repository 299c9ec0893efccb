package cn.m4399.operate.support.app;

import android.app.Activity;

/**
 * A dialog whose subclasses set up their views in {@link #initView()} and then bind their actions
 * in {@link #setupContent()}.
 */
public abstract class ActionDialog extends AbsDialog {
    public ActionDialog(Activity activity, Options options) {
        super(activity, options);
    }

    @Override
    protected final void setupViews() {
        // Views come first so setupContent can bind actions to them.
        initView();
        setupContent();
    }

    protected abstract void initView();

    protected void setupContent() {
    }
}
