/*
 * Builds dialogs from an Options object filled through chained setters. The constructor applies
 * the theme and cancelable flag, and onCreate sets the layout, window width, animation and title,
 * then calls setupViews for the subclass's own views. show runs onBeforeShow first. Options must
 * name a layout before the dialog is created.
 */
package cn.m4399.operate.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.support.DisplayUtils;

/**
 * Base of the SDK's dialogs: the layout, size, theme and texts come from its {@link Options}; the
 * views are set up in {@link #setupViews()} once the layout is in place.
 */
public abstract class AbsDialog extends Dialog {
    protected final Options options;

    public AbsDialog(@NonNull Context context, Options options) {
        // A theme of 0 means unset, so the base dialog style is looked up by name in the host
        // package.
        super(context, options.theme != 0 ? options.theme : DisplayUtils.styleId("m4399.Theme.Dialog.Base"));
        this.options = options;
        setCancelable(options.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be in place before the title view and the subclass's views are looked
        // up.
        setContentView(options.layout);

        Window window = getWindow();
        // A width of 0 keeps the theme's window size; otherwise the width is fixed and the height
        // wraps the content.
        if (options.width != 0) {
            window.setLayout(options.width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        if (options.animation != 0) {
            window.setWindowAnimations(options.animation);
        }

        TextView title = (TextView) findViewById(DisplayUtils.resourceId("m4399_ope_id_tv_title"));
        // Layouts without a title view are allowed and skip this step.
        if (title != null) {
            title.setText(options.title);
            // A null or empty title hides the view, so it takes no space.
            title.setVisibility(TextUtils.isEmpty(options.title) ? View.GONE : View.VISIBLE);
        }
        setupViews();
    }

    protected abstract void setupViews();

    protected void onBeforeShow() {
    }

    @Override
    public void show() {
        // The hook runs before super.show, which on its first call creates the dialog and so runs
        // onCreate.
        onBeforeShow();
        super.show();
    }

    /**
     * The view must exist and be a TextView, or the cast or the call throws.
     */
    protected void setText(int viewId, CharSequence text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    protected void bindClick(int viewId, View.OnClickListener listener) {
        findViewById(viewId).setOnClickListener(listener);
    }

    /**
     * What a dialog shows; a button without text is hidden.
     */
    public static class Options {
        int layout;
        /**
         * Width, theme and animation use 0 for unset, and AbsDialog then keeps its defaults.
         */
        int width;
        int theme;
        int animation;
        boolean cancelable = true;
        CharSequence title;
        CharSequence message;
        CharSequence positiveText;
        CharSequence negativeText;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;

        public Options layout(int layout) {
            this.layout = layout;
            return this;
        }

        /**
         * The window's width in pixels, or a {@link android.view.ViewGroup.LayoutParams} constant.
         */
        public Options width(int width) {
            this.width = width;
            return this;
        }

        public Options theme(int theme) {
            this.theme = theme;
            return this;
        }

        public Options animation(int animation) {
            this.animation = animation;
            return this;
        }

        public Options cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Options title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Options message(CharSequence message) {
            this.message = message;
            return this;
        }

        public Options message(int messageId) {
            // The string is resolved now through the application context, not when the dialog
            // shows.
            return message(DisplayUtils.getString(messageId));
        }

        public Options positive(CharSequence text, DialogInterface.OnClickListener listener) {
            // ConfirmDialog hides a button whose text is null.
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Options negative(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }
    }
}
