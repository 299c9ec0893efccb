/*
 * Exercises BindPhoneFlow.bindPhone and checkBindStatus against the PlatformServer stub, with the
 * listener flattening each result to "code message" in the results list. openPage waits for the
 * activity the flow starts for a result, checks that it hosts BindPhoneFragment on the
 * bind-phone-safe page, and builds it, while pageOf finds the fragment through the bridge it
 * registered. The tests cover a bound result, a page left without a result, a page result that
 * does not finish the host, the answers given without a page for an already bound phone or an
 * ended session, and the status codes from checkBindStatus.
 */
package cn.m4399.operate.main.bindphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.Platform;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.stub.PlatformServer;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.HtmlFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {
    private final List<String> gameEvents = new ArrayList<>();
    private final List<String> results = new ArrayList<>();
    /**
     * A result becomes one string such as "0 bound", so each check compares code and message at
     * once.
     */
    private final OpeResultListener listener = (code, message) -> results.add(code + " " + message);
    private PlatformServer server;
    private PlatformServer.Account account;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = Platform.start();
        server.games.add("g1");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Platform.init(game, gameEvents);
        account = Platform.logIn(server, "1001");
        // 0 marks the phone as not bound, so bindPhone goes on to open the page.
        account.phoneBound = 0;
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("operate.server");
    }

    private String await(int count) throws InterruptedException {
        Platform.idleUntil(() -> results.size() >= count);
        // Also fails when more results than expected have arrived.
        assertEquals(count, results.size());
        return results.get(count - 1);
    }

    /** Opens the bind page that bindPhone started, and lets it run. */
    private ActivityController<OperateActivity> openPage() throws InterruptedException {
        Platform.idleUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        Intent page = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(BindPhoneFragment.class.getName(), page.getStringExtra("AbsActivity.KEY_FRAGMENT"));
        assertEquals(server.url() + "/pages/bind-phone-safe.html", page.getStringExtra(HtmlFragment.KEY_ENTRY_URL));
        return Robolectric.buildActivity(OperateActivity.class, page).setup();
    }

    private static BindPhoneFragment pageOf(OperateActivity host) {
        WebView webView = (WebView) host.findViewById(DisplayUtils.resourceId("m4399_native_webview"));
        return (BindPhoneFragment) shadowOf(webView).getJavascriptInterface("bindPhoneCallback");
    }

    @Test
    public void bindPhoneOpensThePageWhoseResultReachesTheListener() throws Exception {
        BindPhoneFlow.bindPhone(game, listener);
        ActivityController<OperateActivity> host = openPage();

        // Page result 2 finishes the host at once, but the listener hears it, as code 0, only
        // after the host is destroyed.
        pageOf(host.get()).onResult(2, "bound");
        assertTrue(host.get().isFinishing());
        host.destroy();
        assertEquals("0 bound", await(1));
    }

    @Test
    public void thePageReportsWhatItWasLeftWith() throws Exception {
        BindPhoneFlow.bindPhone(game, listener);
        // A page destroyed without a result reports code 1 with the cancel string.
        openPage().destroy();
        assertEquals("1 " + DisplayUtils.getString("m4399_ope_bind_phone_cancel_bind"), await(1));

        BindPhoneFlow.bindPhone(game, listener);
        ActivityController<OperateActivity> host = openPage();
        // result(7, ...) passes the code through unchanged and does not finish the host;
        // destroying it delivers "7 later".
        pageOf(host.get()).result(7, "later");
        assertFalse(host.get().isFinishing());
        host.destroy();
        assertEquals("7 later", await(2));
    }

    @Test
    public void bindPhoneAnswersWithoutThePageWhenItCannotBind() throws Exception {
        // An already bound phone answers 2 with the has-bound string and starts no page.
        account.phoneBound = 2;
        BindPhoneFlow.bindPhone(game, listener);
        assertEquals("2 " + DisplayUtils.getString("m4399_ope_bind_phone_has_bound"), await(1));

        // Clearing the stub's sessions ends the session: bindPhone answers 3, the user becomes
        // invalid and the game hears "logout false".
        server.sessions.clear();
        BindPhoneFlow.bindPhone(game, listener);
        assertEquals("3 session ended", await(2));
        assertFalse(ActivityProvider.getInstance().currentUser().isValid());
        assertEquals("[logout false]", gameEvents.toString());
    }

    @Test
    public void checkBindStatusAnswersBoundNotBoundEndedOrFailed() throws Exception {
        // Answers 0 for a phone that is not bound and 2 for one that is; an ended session gives 6
        // here, unlike the 3 from bindPhone, and a lost connection gives 3 with the network error
        // string.
        BindPhoneFlow.checkBindStatus(listener);
        assertEquals("0 success", await(1));
        account.phoneBound = 2;
        BindPhoneFlow.checkBindStatus(listener);
        assertEquals("2 success", await(2));

        server.sessions.clear();
        BindPhoneFlow.checkBindStatus(listener);
        assertEquals("6 session ended", await(3));
        assertEquals("[logout false]", gameEvents.toString());

        Platform.disconnect();
        BindPhoneFlow.checkBindStatus(listener);
        assertEquals("3 " + DisplayUtils.getString("m4399_network_error_normal"), await(4));
    }
}
