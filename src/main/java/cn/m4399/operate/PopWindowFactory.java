package cn.m4399.operate;

import android.app.Activity;

/**
 * What a {@link PopWindow} is made of: the builder of a ball on an activity, the prompts it shows,
 * and its two callbacks, for a click on the ball and for a prompt's action.
 */
public final class PopWindowFactory {
    private PopWindowFactory() {
    }

    public static Builder of(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        final Activity activity;
        int position;
        int style;

        Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * The ordinal of an {@link OperateConfig.PopWinPosition}.
         */
        public Builder position(int position) {
            this.position = position;
            return this;
        }

        /**
         * The ball's drawable, or 0 for the SDK's own.
         */
        public Builder style(int style) {
            this.style = style;
            return this;
        }
    }

    /**
     * A prompt beside the ball: an optional title, its text, an action button, and a close button
     * when it is cancelable or has no action.
     */
    public static class Prompt {
        final String title;
        final String content;
        final boolean withAction;
        final boolean cancelable;
        PromptCallback callback;

        Prompt(PromptBuilder builder) {
            title = builder.title;
            content = builder.content;
            withAction = builder.withAction;
            cancelable = builder.cancelable;
        }
    }

    public static class PromptBuilder {
        private String title = "";
        private String content = "";
        private boolean withAction;
        private boolean cancelable;

        public PromptBuilder title(String title) {
            this.title = title;
            return this;
        }

        public PromptBuilder content(String content) {
            this.content = content;
            return this;
        }

        public PromptBuilder withAction(boolean withAction) {
            this.withAction = withAction;
            return this;
        }

        public PromptBuilder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Prompt build() {
            return new Prompt(this);
        }
    }

    public interface Callback {
        void onBallClick();
    }

    public interface PromptCallback {
        void onConfirm();
    }
}
