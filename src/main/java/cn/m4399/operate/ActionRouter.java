package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.HtmlFragment;

import org.json.JSONObject;

/**
 * Carries out an action that the platform describes: "app" starts the named app (with the URL as
 * its data when there is one), any other type opens the URL as a page.
 */
public final class ActionRouter {
    private ActionRouter() {
    }

    public static void route(Activity activity, Action action) {
        // Any type other than "app" opens the URL as a page, including an empty type from a
        // missing field.
        if (!"app".equals(action.type)) {
            HtmlFragment.builder().url(action.url).start(activity, OperateActivity.class);
            return;
        }

        // With no URL the app's launcher intent is used. That is null when the package is absent
        // or has no launcher activity.
        Intent intent = TextUtils.isEmpty(action.url)
                ? activity.getPackageManager().getLaunchIntentForPackage(action.packageName)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(action.url)).setPackage(action.packageName);
        // Resolving first keeps startActivity from throwing ActivityNotFoundException. An app that
        // cannot start is reported with its package and URL.
        if (intent != null && intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            new ErrorReport().tag(RouteKeys.OPERATE_ACTION_LAUNCH_APP).message(action.packageName).url(action.url).send();
        }
    }

    public static class Action {
        String type = "";
        String url = "";
        String packageName = "";

        /**
         * optString gives "" for a missing key, so no field is ever null.
         */
        public void parse(JSONObject json) {
            type = json.optString("type");
            url = json.optString("url");
            packageName = json.optString("package");
        }
    }
}
