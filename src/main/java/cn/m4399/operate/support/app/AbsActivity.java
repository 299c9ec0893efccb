/*
 * Lets callers start an SDK activity through Starter, which fills an intent with a fragment class
 * name, string extras and a theme, then starts it with or without a request code. onCreate reads
 * the theme back before anything else.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the SDK's activities, started through {@link #with}: the fragment to host, its extras
 * and the theme travel in the intent.
 */
public abstract class AbsActivity extends Activity {
    protected static final String KEY_FRAGMENT = "AbsActivity.KEY_FRAGMENT";
    private static final String KEY_THEME = "AbsActivity.KEY_THEME";

    public static Starter with(Activity activity, Class<? extends AbsActivity> activityClass) {
        return new Starter(activity, activityClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Zero, the default when no theme was put, keeps the theme from the manifest.
        int theme = getIntent().getIntExtra(KEY_THEME, 0);
        if (theme != 0) {
            // setTheme must come before super.onCreate so that the window is built with it.
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
    }

    public static class Starter {
        private final Activity activity;
        private final Intent intent;

        Starter(Activity activity, Class<? extends AbsActivity> activityClass) {
            this.activity = activity;
            this.intent = new Intent(activity, activityClass);
        }

        public Starter fragment(Class<? extends Fragment> fragmentClass) {
            // An intent can carry only the class name, and subclasses read it under the protected
            // KEY_FRAGMENT.
            intent.putExtra(KEY_FRAGMENT, fragmentClass.getName());
            return this;
        }

        public Starter extra(String key, String value) {
            intent.putExtra(key, value);
            return this;
        }

        public Starter theme(int theme) {
            intent.putExtra(KEY_THEME, theme);
            return this;
        }

        public void start() {
            activity.startActivity(intent);
        }

        public void start(int requestCode) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
