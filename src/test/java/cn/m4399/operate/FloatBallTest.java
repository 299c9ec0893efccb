/*
 * Drives the floating ball end to end under Robolectric. Each test starts a local PlatformServer,
 * builds a game activity, starts the SDK on it and logs users in through Platform, then finds the
 * ball's parts by their pop resource ids. The tests cover several things: the ball's life across
 * login, account switch and logout; the order of panel prompts, with the close hint first and then
 * a message, notice or coupon prompt; the badge; and the dialog or intent that the action button
 * or the ball opens. Platform.idleUntil gives up after ten seconds without failing, so the
 * assertion after each wait is what decides the test.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.stub.PlatformServer;
import cn.m4399.operate.support.DisplayUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FloatBallTest {
    /**
     * Resource name of the close-hint string. After a fresh install state this is the first prompt
     * a login shows, and once it is closed it does not come back in the same test.
     */
    private static final String HINT = "m4399_ope_fab_close_prompt_content";
    private PlatformServer server;
    /**
     * Kept beside the activity so one test can pause and resume the game.
     */
    private ActivityController<Activity> gameController;
    private Activity game;

    /**
     * The order matters. The server is started first so the operate.server property points at it
     * before init. Game g1 is registered because Platform.init uses that game key. The current
     * user is emptied before init, because ActivityProvider is a singleton that outlives each
     * test.
     */
    @Before
    public void setUp() throws Exception {
        server = Platform.start();
        server.games.add("g1");
        server.ballEnabled = true;
        // setup() takes the activity through to resumed, so the ball has a live content view to
        // attach to.
        gameController = Robolectric.buildActivity(Activity.class).setup();
        game = gameController.get();
        logOut();
        Platform.init(game, new ArrayList<String>());
        // The SDK has seen the game's orientation, so a user center opens without a screen change.
        DialogWindowHelper.isOrientationChanged();
    }

    /**
     * Logging out drops the ball. Clearing the property keeps later code from reaching the stopped
     * server.
     */
    @After
    public void tearDown() {
        logOut();
        server.stop();
        System.clearProperty("operate.server");
    }

    /**
     * An empty UserModel counts as logged out: the tests expect the ball to vanish after this
     * call.
     */
    private static void logOut() {
        ActivityProvider.getInstance().setCurrentUser(new UserModel());
    }

    /**
     * Looks the view up in the game's own hierarchy, so it returns null while no ball is attached;
     * the tests rely on that to check absence.
     */
    private View view(String id) {
        return game.findViewById(DisplayUtils.resourceId("m4399_ope_id_pop_" + id));
    }

    /** The text of the prompt that the ball shows, once one shows. */
    private String prompt() throws InterruptedException {
        // If the panel never shows, the wait ends after ten seconds and whatever text the content
        // view holds is returned.
        Platform.idleUntil(() -> view("panel").getVisibility() == View.VISIBLE);
        return ((TextView) view("content")).getText().toString();
    }

    /**
     * Reads the URL that the dialog's WebView loaded last, through its Robolectric shadow.
     */
    private static String page(Dialog dialog) {
        WebView page = (WebView) dialog.findViewById(DisplayUtils.resourceId("m4399_native_webview"));
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void loginCreatesTheBallAnAccountSwitchKeepsItAndLogoutDropsIt() throws Exception {
        assertNull(view("ball"));
        Platform.logIn(server, "1001");
        View ball = view("ball");
        assertNotNull(ball);
        assertEquals(DisplayUtils.getString(HINT), prompt());
        view("close").performClick();
        assertEquals(View.GONE, view("panel").getVisibility());

        // A second login without a logout in between counts as an account switch, and the same
        // ball instance is expected to stay.
        Platform.logIn(server, "1002");
        assertSame(ball, view("ball"));

        // After a logout and a new login a new ball appears, but the hint stays closed.
        logOut();
        assertNull(view("ball"));
        Platform.logIn(server, "1001");
        assertNotNull(view("ball"));
        assertEquals("the close hint shows once", View.GONE, view("panel").getVisibility());
    }

    @Test
    public void anUnseenMessagePromptsAndOpensTheComplaintPageASeenOneOnlySetsTheBadge() throws Exception {
        // logIn returns the server-side account, so the message exists before the ball asks for
        // messages.
        Platform.logIn(server, "1001").messages.add("m1");
        assertEquals(DisplayUtils.getString(HINT), prompt());
        view("close").performClick();
        assertEquals(DisplayUtils.getString("m4399_ope_fab_msg_prompt"), prompt());
        assertEquals(View.VISIBLE, view("badge").getVisibility());

        // Pressing the action button is expected to open the complaint list, mark m1 seen in
        // LocalState, clear the badge and make the server record an event that starts with "3 ".
        view("action").performClick();
        Platform.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof UserCenterHtmlDialog);
        assertEquals(server.url() + "/pages/complaintList.html", page(ShadowDialog.getLatestDialog()));
        assertTrue(new LocalState().isMessageSeen("m1"));
        assertEquals(View.GONE, view("badge").getVisibility());
        // idleUntil does not assert on its own, so the condition is checked again afterwards.
        Platform.idleUntil(() -> server.events.contains("3 "));
        assertTrue(server.events.contains("3 "));

        // A message that has already been seen brings back the badge but no prompt.
        logOut();
        Platform.logIn(server, "1001");
        Platform.idleUntil(() -> view("badge").getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view("badge").getVisibility());
        assertEquals(View.GONE, view("panel").getVisibility());

        // A logout while the complaint list loads leaves no ball to take the badge off.
        server.accounts.get("1001").messages.add("m2");
        logOut();
        Platform.logIn(server, "1001");
        assertEquals(DisplayUtils.getString("m4399_ope_fab_msg_prompt"), prompt());
        view("action").performClick();
        logOut();
        // The seen mark is still written even though the user logged out right after the click.
        Platform.idleUntil(() -> new LocalState().isMessageSeen("m2"));
        assertTrue(new LocalState().isMessageSeen("m2"));
    }

    @Test
    public void aNoticeThatHasNotEndedPromptsAndOpensItsPageAnEndedOneIsDropped() throws Exception {
        server.notice = "maintenance tonight";
        server.noticeTitle = "notice";
        server.noticeUrl = server.url() + "/pages/notice.html";
        // noticeEnds is in seconds, and one minute in the past means the notice has already ended.
        server.noticeEnds = System.currentTimeMillis() / 1000 - 60;
        Platform.logIn(server, "1001");
        assertEquals(DisplayUtils.getString(HINT), prompt());
        view("close").performClick();
        // Runs the looper for about 1.5 s, to give the ball time to show an ended notice if it
        // wrongly would.
        long end = System.currentTimeMillis() + 1500;
        Platform.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals("an ended notice is dropped", View.GONE, view("panel").getVisibility());

        logOut();
        // One hour ahead means the notice is still running, so its text and title fill the panel.
        server.noticeEnds = System.currentTimeMillis() / 1000 + 3600;
        Platform.logIn(server, "1001");
        assertEquals("maintenance tonight", prompt());
        assertEquals("notice", ((TextView) view("title")).getText().toString());
        view("action").performClick();
        // A notice opens its URL in an external ACTION_VIEW intent, not in a dialog.
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.noticeUrl, opened.getDataString());
    }

    @Test
    public void theCouponDelayPromptCountsWholeMinutesAndOpensTheCouponPage() throws Exception {
        // Delays are in seconds until the coupon is due. For 150 s the prompt is expected to show
        // 2, for 30 s it shows 1, and at 0 it shows the receive text instead of a countdown.
        int[] delays = {150, 30, 0};
        String[] texts = {DisplayUtils.format(DisplayUtils.stringId("m4399_ope_fab_delay_prompt"), 2),
                DisplayUtils.format(DisplayUtils.stringId("m4399_ope_fab_delay_prompt"), 1),
                DisplayUtils.getString("m4399_ope_fab_delay_coupon_receive")};
        for (int i = 0; i < delays.length; i++) {
            // Each round logs out and then logs in a new account with uid 1000, 1001 or 1002, so
            // every round is a fresh login.
            logOut();
            PlatformServer.Account account = server.addAccount("100" + i, "player");
            account.couponAt = System.currentTimeMillis() + delays[i] * 1000L;
            // Only the last account ends up with coupons, which is the reason the badge is checked
            // after the loop.
            account.coupons = i;
            Platform.logIn(server, account.uid);
            // The close hint shows only on the first login of the test, so only round 0 has to
            // close it.
            if (i == 0) {
                assertEquals(DisplayUtils.getString(HINT), prompt());
                view("close").performClick();
            }
            assertEquals(texts[i], prompt());
        }
        Platform.idleUntil(() -> view("badge").getVisibility() == View.VISIBLE);
        assertEquals("a coupon to receive sets the badge", View.VISIBLE, view("badge").getVisibility());

        // No wait is needed here: the coupon dialog is expected to be the latest dialog as soon as
        // the click returns.
        view("action").performClick();
        Dialog coupon = ShadowDialog.getLatestDialog();
        assertTrue(coupon instanceof UserCenterDialog);
        assertEquals(server.url() + "/pages/coupon.html", page(coupon));
    }

    @Test
    public void aBallDraggedToTheBottomIsGoneUntilTheGameComesBack() throws Exception {
        Platform.logIn(server, "1001");
        View ball = view("ball");
        ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
        // The window that holds the ball is taken as the last child added to the content view; its
        // translation is checked after the ball comes back.
        View window = content.getChildAt(content.getChildCount() - 1);
        int bottom = DisplayUtils.screenHeight();
        // The touch goes down at y 10 and is dragged to the screen height before it is released,
        // which carries the ball to the bottom edge and removes it.
        for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, bottom}, {MotionEvent.ACTION_UP, bottom}}) {
            ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 10, touch[1], 0));
        }
        assertNull(view("ball"));

        // Makes the game the top activity of the running task, so the pause and resume that follow
        // count as the game coming back.
        Platform.runTask(Activity.class);
        gameController.pause().resume();
        assertSame(ball, view("ball"));
        // The ball's window is expected back at a vertical offset of 0.
        assertEquals("at its reset position", 0f, window.getTranslationY(), 0f);
    }

    @Test
    public void aBallClickOpensTheUserCenterAndATouchOutsideClosesIt() throws Exception {
        Platform.logIn(server, "1001");
        // A click on the ball opens the user center synchronously, with the user-center page
        // loaded and an event starting with "5 " reported.
        view("ball").performClick();
        Dialog center = ShadowDialog.getLatestDialog();
        assertTrue(center instanceof UserCenterDialog);
        assertTrue(center.isShowing());
        assertEquals(server.url() + "/pages/user-center.html", page(center));
        Platform.idleUntil(() -> server.events.contains("5 "));
        assertTrue(server.events.contains("5 "));

        // Closing through the panel's outside-touch handler shuts the dialog but leaves the ball
        // in place.
        ActivityProvider.getInstance().panel().onTouchOutside();
        Platform.idleUntil(() -> !center.isShowing());
        assertFalse(center.isShowing());
        assertNotNull(view("ball"));
    }
}
