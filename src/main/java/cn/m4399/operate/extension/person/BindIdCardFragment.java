/*
 * open keeps the callback in a static field and starts OperateActivity with this fragment, passing
 * the title-bar flag and the orientation as string extras. initView reads those extras back to
 * hide the toolbar and set the activity's orientation. onDestroy takes the callback, clears the
 * field, asks for the user's state, and stores the new validate_state before telling the callback.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.JsonModel;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.main.bindphone.BindPhoneFlow;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * The page where the player binds an ID card. When the player leaves it, the user's real-name
 * state is fetched again, and then the callback is told.
 */
public class BindIdCardFragment extends HtmlFragment {
    private static final String KEY_TITLE_BAR = "BindIdCardFragment.KEY_TITLE_BAR";
    private static final String KEY_ORIENTATION = "BindIdCardFragment.KEY_ORIENTATION";
    /**
     * Static, so only the most recently opened page's callback is kept; opening another page
     * before this one is destroyed replaces it.
     */
    private static ResultCallback<Void> callback;

    /**
     * @param orientation one of the {@link android.content.pm.ActivityInfo} screen orientations
     */
    public static void open(Activity activity, boolean titleBar, int orientation, String title, String url,
                            boolean fullScreen, ResultCallback<Void> callback) {
        BindIdCardFragment.callback = callback;
        AbsActivity.Starter starter = AbsActivity.with(activity, OperateActivity.class)
                .fragment(BindIdCardFragment.class)
                .extra(KEY_ENTRY_URL, url)
                .extra(KEY_TITLE, title)
                .extra(KEY_TITLE_BAR, String.valueOf(titleBar))
                .extra(KEY_ORIENTATION, String.valueOf(orientation));
        if (fullScreen) {
            starter.theme(DisplayUtils.styleId("m4399.Operate.Theme.FullScreen"));
        }
        starter.start();
    }

    @Override
    protected void initView() {
        super.initView();
        // Booleans travel as strings: anything but "true", ignoring case, hides the toolbar, and a
        // missing extra hides it too.
        if (!Boolean.parseBoolean(getArguments().getString(KEY_TITLE_BAR))) {
            findView(DisplayUtils.resourceId("m4399_ope_id_nav_toolbar")).setVisibility(View.GONE);
        }
        // parseInt throws on a missing or non-numeric extra; open always writes one from an int,
        // such as "1" for portrait.
        getActivity().setRequestedOrientation(Integer.parseInt(getArguments().getString(KEY_ORIENTATION)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Copied into a local and cleared at once, so the answer, whenever it arrives, goes to the
        // callback this destroy took.
        final ResultCallback<Void> told = callback;
        callback = null;
        HttpRequest.create().url(BindPhoneFlow.USER_INFO_CHECK_URL)
                .param("device", ActivityProvider.getInstance().deviceId())
                .param("state", ActivityProvider.getInstance().currentUser().state)
                .execute(JsonModel.class, new Callback<JsonModel>() {
                    @Override
                    public void onResult(AlResult<JsonModel> result) {
                        // On failure validateState keeps its old value, but the callback is still
                        // told, with the failing result carried into an AlResult of Void.
                        if (result.success()) {
                            ActivityProvider.getInstance().currentUser().validateState = result.data().json().optInt("validate_state");
                        }
                        told.onResult(new AlResult<Void>(result));
                    }
                });
    }
}
