package cn.m4399.operate.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.DisplayUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Activity game;

    @Before
    public void setUp() {
        AppConfig.getInstance().init(RuntimeEnvironment.getApplication());
        game = Robolectric.setupActivity(Activity.class);
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void htmlFragmentOpensInOperateActivityWithItsUrl() {
        String url = "https://m.sdk.example/pages/help.html";
        HtmlFragment.builder().title(android.R.string.ok).url(url).start(game, OperateActivity.class);
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get();

        assertEquals("OK", text(host.findViewById(DisplayUtils.resourceId("m4399_ope_id_tv_nav_title"))));
        WebView page = (WebView) host.findViewById(DisplayUtils.resourceId("m4399_native_webview"));
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        // A page that fails shows its error; back closes the page.
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "404 Not Found");
        View error = host.findViewById(DisplayUtils.resourceId("m4399_webview_error_view_container"));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("404 Not Found", text(error));
        host.findViewById(DisplayUtils.resourceId("m4399_ope_id_btn_nav_back")).performClick();
        assertTrue(host.isFinishing());
    }

    @Test
    public void confirmDialogShowsItsMessageAndRunsItsButton() {
        final List<Integer> clicks = new ArrayList<>();
        ConfirmDialog dialog = new ConfirmDialog(game, new AbsDialog.Options()
                .message("Log out now?")
                .positive("Log out", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        clicks.add(which);
                    }
                }));
        dialog.show();

        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("Log out now?", text(dialog.findViewById(DisplayUtils.resourceId("m4399_ope_id_tv_message"))));
        assertEquals(View.GONE, dialog.findViewById(DisplayUtils.resourceId("m4399_ope_id_tv_title")).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(DisplayUtils.resourceId("m4399_ope_id_btn_cancel")).getVisibility());
        View ok = dialog.findViewById(DisplayUtils.resourceId("m4399_ope_id_btn_ok"));
        assertEquals("Log out", text(ok));
        ok.performClick();
        assertEquals(1, clicks.size());
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
        assertTrue(dialog.isShowing());
    }
}
