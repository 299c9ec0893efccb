/*
 * Exercises the SDK's account flows against a local PlatformServer under Robolectric. The flows
 * are: login with a still valid session; login through the main or backup web page, the one-key
 * page or the game box app; account switch, logout and kick-out; loginWithUser; the code mapping
 * in notifyResult; the quick-login flag; and the login label index. Each test starts the server,
 * empties the current user, resets LoginValidator and starts the SDK on a fresh game activity. It
 * then records each user ActivityProvider announces in observed, while the game listener's
 * messages go to gameEvents. Results arrive through Platform.Capture, dialogs are answered by
 * press, and web logins are completed by logInOnPage, which hands a callback URL to the page's
 * WebViewClient.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.Platform;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.stub.PlatformServer;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.VersionInfo;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Filled by the listener that Platform.init installs, with entries such as "logout true" or
     * "switch true 1002".
     */
    private final List<String> gameEvents = new ArrayList<>();
    private final List<UserModel> observed = new ArrayList<>();
    /**
     * The provider passes the announced user as the argument, so the last entry in observed is the
     * most recent user.
     */
    private final Observer observer = (o, arg) -> observed.add((UserModel) arg);
    private PlatformServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = Platform.start();
        server.games.add("g1");
        ActivityProvider provider = ActivityProvider.getInstance();
        provider.setCurrentUser(new UserModel());
        LoginValidator.reset();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Platform.init(game, gameEvents);
        // The observer is added after init, so observed starts empty.
        provider.addObserver(observer);
    }

    @After
    public void tearDown() {
        ActivityProvider.getInstance().deleteObserver(observer);
        server.stop();
        System.clearProperty("operate.server");
    }

    /**
     * Registers the account, opens a real session on the server to get its state, and makes that
     * the current user. It then clears observed, so assertions only see announcements that come
     * later.
     */
    private UserModel loggedIn(String uid, String name) {
        server.addAccount(uid, name);
        UserModel user = new UserModel();
        user.uid = uid;
        user.state = server.login(uid);
        ActivityProvider.getInstance().setCurrentUser(user);
        observed.clear();
        return user;
    }

    /** Waits for a dialog whose main button reads the text, and presses it. */
    private static void press(final String text) throws InterruptedException {
        // Resolved once, outside the polling lambda, because every dialog here is searched for the
        // same button id.
        final int ok = DisplayUtils.resourceId("m4399_ope_id_btn_ok");
        Platform.idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog is matched only while it is showing and its main button carries the exact
            // text, so an older dialog with another label is not pressed.
            return dialog != null && dialog.isShowing() && text.equals(text(dialog, ok));
        });
        ShadowDialog.getLatestDialog().findViewById(ok).performClick();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null when the dialog has no such view; the equals checks then read false instead
        // of throwing.
        return view == null ? null : view.getText().toString();
    }

    private Intent nextStarted(final Activity activity) throws InterruptedException {
        // peek leaves the intent queued while polling, and get then removes it, so the next call
        // sees the following start.
        Platform.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    /** Acts for the web login page: the player logs in as uid, and the page goes to its callback URL. */
    private OperateActivity logInOnPage(Intent page, String uid) {
        // Builds the SDK's host activity from the page intent, the same way the system would
        // launch it.
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, page).setup().get();
        WebView webView = (WebView) host.findViewById(DisplayUtils.resourceId("m4399_native_webview"));
        AlWebViewClient client = (AlWebViewClient) shadowOf(webView).getWebViewClient();
        // The callback URL carries the uid and a fresh server state. The client has to claim it,
        // returning true, for the login to go through.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "https://m.gameapi.example/openapiv2/oauth-callback.html?uid=" + uid + "&state=" + server.login(uid)));
        return host;
    }

    /**
     * Searches every window root, because the greeting is not shown inside the game's own view
     * tree.
     */
    private static boolean greetingShown(String greeting) {
        ArrayList<View> found = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            root.findViewsWithText(found, greeting, View.FIND_VIEWS_WITH_TEXT);
        }
        return !found.isEmpty();
    }

    private static void assertResult(int code, boolean success, String uid, AlResult<UserModel> result) {
        assertEquals(code, result.code());
        assertEquals(success, result.success());
        assertEquals(uid, result.data().uid);
    }

    @Test
    public void loginReportsAStillValidSession() throws Exception {
        loggedIn("1001", "alice");
        server.accounts.get("1001").greeting = "欢迎回来，alice";
        Platform.Capture<UserModel> result = new Platform.Capture<>();

        // The valid session is reported only after the consent dialog is accepted, and no login
        // page is started.
        AccountManager.login(game, result);
        press("同意");

        assertResult(16, true, "1001", result.await());
        assertEquals("alice", result.result.data().name);
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals("1001", observed.get(observed.size() - 1).uid);
        // Moves the looper clock 2.5 s ahead, so any delayed greeting has had time to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue("greeting shown", greetingShown("欢迎回来，alice"));

        // The privacy consent is asked once.
        Platform.Capture<UserModel> again = new Platform.Capture<>();
        // No press before await: consent was already given, so the result comes without a dialog.
        AccountManager.login(game, again);
        assertResult(16, true, "1001", again.await());
    }

    @Test
    public void loginOpensTheBackupWebPageWhenTheMainOneFails() throws Exception {
        PlatformServer.Account bob = server.addAccount("1002", "bob");
        // needsSync is expected to be cleared by the login, which is checked at the end.
        bob.needsSync = true;
        server.downPages.add("login-main.html");
        Platform.Capture<UserModel> result = new Platform.Capture<>();

        AccountManager.login(game, result);
        Intent page = nextStarted(game);
        assertEquals(server.url() + "/pages/login-backup.html", page.getStringExtra(HtmlFragment.KEY_ENTRY_URL));
        // The failed main page is reported to the server under login.web.validate_main before the
        // backup page is used.
        Platform.idleUntil(() -> server.reports.contains("login.web.validate_main"));
        assertTrue(server.reports.contains("login.web.validate_main"));

        OperateActivity host = logInOnPage(page, "1002");
        assertTrue(host.isFinishing());
        press("同意");

        assertResult(16, true, "1002", result.await());
        assertEquals("1002", ActivityProvider.getInstance().currentUser().uid);
        assertEquals("1002", observed.get(observed.size() - 1).uid);
        // The logged-in name is written to the username history.
        assertEquals("bob", UsernameHistory.list());
        assertFalse("synced", bob.needsSync);
    }

    @Test
    public void onekeyPageLinksOpenTheWebLogin() throws Exception {
        server.onekeyEnabled = true;
        AccountManager.login(game, new Platform.Capture<UserModel>());

        OperateActivity onekey = Robolectric.buildActivity(OperateActivity.class, nextStarted(game)).setup().get();
        // The one-key page's secondary button closes that page and opens the phone web login
        // instead.
        onekey.findViewById(DisplayUtils.resourceId("m4399_ope_id_btn_secondary")).performClick();

        assertTrue(onekey.isFinishing());
        assertEquals(server.url() + "/pages/login-phone.html", nextStarted(game).getStringExtra(HtmlFragment.KEY_ENTRY_URL));
    }

    @Test
    public void loginFailsWhenNoWebPageAnswers() throws Exception {
        server.downPages.add("login-main.html");
        server.downPages.add("login-backup.html");
        Platform.Capture<UserModel> result = new Platform.Capture<>();

        AccountManager.login(game, result);

        // With both pages down, the callback gets code 25 and the unavailable message, and no page
        // is started.
        assertEquals(25, result.await().code());
        assertFalse(result.result.success());
        assertEquals(DisplayUtils.getString("m4399_ope_login_web_unavailable"), result.result.message());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void loginGoesThroughTheGameBoxWhenForced() throws Exception {
        server.addAccount("1003", "carol");
        // The test writes the flag straight into the live config object that ActivityProvider
        // holds.
        ActivityProvider.getInstance().getConfig().gameBox.forced = true;
        Platform.Capture<UserModel> result = new Platform.Capture<>();

        // Without the game box app, the player is told to install it.
        AccountManager.login(game, result);
        final String tip = DisplayUtils.getString("m4399_ope_game_box_login");
        final int message = DisplayUtils.resourceId("m4399_ope_id_tv_message");
        Platform.idleUntil(() -> tip.equals(text(ShadowDialog.getLatestDialog(), message)));
        assertEquals(tip, text(ShadowDialog.getLatestDialog(), message));
        // Without the app, nothing is launched; the player only sees the tip dialog.
        assertNull(shadowOf(game).getNextStartedActivity());

        PackageInfo box = new PackageInfo();
        box.packageName = VersionInfo.GAME_BOX_PACKAGE;
        // Installing a package with the game box package name makes the app appear present to the
        // SDK.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
        AccountManager.login(game, result);
        Intent relay = nextStarted(game);
        // The login first starts the SDK's own relay activity, which carries the OAuth action as
        // an extra.
        assertEquals("com.m4399.gamecenter.action.OAUTH", relay.getStringExtra(GameBoxFragment.KEY_ACTION_OAUTH));

        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, relay).setup().get();
        // The relay then starts the game box's OAuth activity for a result, addressed to the game
        // box package.
        Intent oauth = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("com.m4399.gamecenter.action.OAUTH", oauth.getAction());
        assertEquals(VersionInfo.GAME_BOX_PACKAGE, oauth.getPackage());
        // Returning uid and state with RESULT_OK completes the login and finishes the relay.
        shadowOf(host).receiveResult(oauth, Activity.RESULT_OK,
                new Intent().putExtra("uid", "1003").putExtra("state", server.login("1003")));
        assertTrue(host.isFinishing());
        press("同意");

        assertResult(16, true, "1003", result.await());
    }

    @Test
    public void switchAccountEndsWithTheNewUserAndTellsTheGame() throws Exception {
        final UserModel alice = loggedIn("1001", "alice");
        // phoneBound of 0 is what makes the bind-phone offer appear after the switch.
        server.addAccount("1002", "bob").phoneBound = 0;
        Platform.Capture<UserModel> result = new Platform.Capture<>();

        AccountManager.switchAccount(game, 22, result);
        Intent page = nextStarted(game);
        assertEquals(server.url() + "/pages/login-main.html", page.getStringExtra(HtmlFragment.KEY_ENTRY_URL));
        logInOnPage(page, "1002");
        // A user without a bound phone is offered the bind-phone page.
        press("绑定手机");
        // The bind-phone URL carries the state of the user who is current at that point, which is
        // already the new one.
        assertTrue(nextStarted(game).getStringExtra(HtmlFragment.KEY_ENTRY_URL).endsWith("/bind-phone.html?state="
                + ActivityProvider.getInstance().currentUser().state));
        press("同意");

        assertResult(16, true, "1002", result.await());
        assertTrue(gameEvents.contains("switch true 1002"));
        assertEquals("1002", observed.get(observed.size() - 1).uid);
        // The old session is ended at the platform, and the new one stays live.
        Platform.idleUntil(() -> !server.sessions.containsKey(alice.state));
        assertFalse(server.sessions.containsKey(alice.state));
        assertTrue(server.sessions.containsKey(ActivityProvider.getInstance().currentUser().state));
    }

    @Test
    public void theUserCenterPageSwitchesAndKicksOutFromItsBridgeThread() throws Exception {
        loggedIn("1001", "alice");
        // Each bridge call runs on its own thread and is joined, like the calls a page makes from
        // its JavaScript thread; the checks then run on the test thread.
        final UserCenterJsInterface bridge = new UserCenterJsInterface(game, new AlWebView(game), null, "g1", null);

        Thread page = new Thread(bridge::switchAccount);
        page.start();
        page.join();
        assertEquals(server.url() + "/pages/login-main.html", nextStarted(game).getStringExtra(HtmlFragment.KEY_ENTRY_URL));

        page = new Thread(() -> {
            try {
                // The toast text comes from the JSON argument and is shown on the main looper,
                // which is why the test waits for it.
                bridge.kickOut("{\"toast\":\"session ended\"}");
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        page.start();
        page.join();
        Platform.idleUntil(() -> "session ended".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("session ended", ShadowToast.getTextOfLatestToast());
        assertFalse(ActivityProvider.getInstance().currentUser().isValid());
        // A kick-out reaches the game as a logout with false.
        assertTrue(gameEvents.contains("logout false"));
    }

    @Test
    public void loginWithUserAcceptsOnlyALiveSession() throws Exception {
        server.addAccount("1004", "dave");
        UserModel known = new UserModel();
        known.uid = "1004";
        known.state = server.login("1004");
        Platform.Capture<UserModel> live = new Platform.Capture<>();
        // A live session is accepted, but only after the consent dialog.
        LoginManager.getInstance().loginWithUser(game, known, 0, live);
        press("同意");
        assertResult(16, true, "1004", live.await());

        Platform.Capture<UserModel> invalid = new Platform.Capture<>();
        // An empty user is refused synchronously with the BAD code, so the result is read without
        // await.
        LoginManager.getInstance().loginWithUser(game, new UserModel(), 0, invalid);
        assertEquals(AlResult.BAD.code(), invalid.result.code());
        assertFalse(invalid.result.success());

        // A stored login type is set up here so the test can check that refusing a session removes
        // it.
        Prefs.putString("key_login_type", "phone");
        UserModel ended = new UserModel();
        // The uid is not a registered account and the state is no live session, so the server
        // refuses it. The result then carries code 25 and an empty uid.
        ended.uid = "1009";
        ended.state = "ended-session";
        Platform.Capture<UserModel> result = new Platform.Capture<>();
        LoginManager.getInstance().loginWithUser(game, ended, 0, result);

        assertResult(25, false, "", result.await());
        // The stored login record goes with the refused session.
        assertEquals("4399", Prefs.getString("key_login_type", "4399"));
    }

    @Test
    public void logoutAndKickOutEndTheSession() throws Exception {
        final UserModel user = loggedIn("1001", "alice");

        // logout(true) empties the user, announces a user with an empty uid, tells the game
        // "logout true" and ends the session at the server.
        AccountManager.logout(true);

        assertFalse(ActivityProvider.getInstance().currentUser().isValid());
        assertEquals("", observed.get(observed.size() - 1).uid);
        assertEquals("[logout true]", gameEvents.toString());
        Platform.idleUntil(() -> !server.sessions.containsKey(user.state));
        assertFalse(server.sessions.containsKey(user.state));

        loggedIn("1001", "alice");
        // Code 500 leaves the user logged in; 606 logs them out, shows the message as a toast and
        // tells the game "logout false".
        AccountErrorHandler.handle(game, 500, "other");
        assertTrue(ActivityProvider.getInstance().currentUser().isValid());
        AccountErrorHandler.handle(game, 606, "session ended");
        assertFalse(ActivityProvider.getInstance().currentUser().isValid());
        assertEquals("[logout true, logout false]", gameEvents.toString());
        assertEquals("session ended", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notifyResultMapsTheCodes() {
        // Without the game box app a forced switch only keeps the callback, which notifyResult answers.
        ActivityProvider.getInstance().getConfig().gameBox.forced = true;
        // Each pair is the code passed in and the code the callback receives. For example, 200
        // becomes 16, 23 passes through unchanged, and 404 becomes 25.
        int[][] mapped = {{0, 16}, {200, 16}, {100, 16}, {20, 20}, {18, 18}, {22, 22}, {23, 23}, {26, 26},
                {607, 607}, {608, 608}, {404, 25}, {3, 25}};
        for (int[] codes : mapped) {
            Platform.Capture<UserModel> result = new Platform.Capture<>();
            // The switch only stores the callback, and notifyResult answers it synchronously, so
            // result is read at once.
            AccountManager.switchAccount(game, 0, result);
            LoginManager.getInstance().notifyResult(new AlResult<>(codes[0], true, "", new UserModel()));
            assertEquals(codes[1], result.result.code());
            // Input success is always true here, yet 607 and 608 come back as failures.
            assertEquals(codes[1] != 607 && codes[1] != 608, result.result.success());
        }
    }

    @Test
    public void quickLoginFollowsTheLoginTypeThenTheFlag() {
        LoginManager manager = LoginManager.getInstance();
        // Quick login starts out enabled, and clearing the flag turns it off.
        assertTrue(manager.isQuickLoginEnabled());
        manager.clearQuickLoginFlag();
        assertFalse(manager.isQuickLoginEnabled());
        // A stored login type of quick turns it back on even with the flag cleared, so the type is
        // checked before the flag.
        Prefs.putString("key_login_type", "quick");
        assertTrue(manager.isQuickLoginEnabled());
    }

    @Test
    public void labelIndexAnswersTheLoginWindowLabels() throws Exception {
        server.loginLabels.add("新人礼包");
        Platform.Capture<LoginLabel> result = new Platform.Capture<>();

        LoginManager.getInstance().requestLabelIndex(result);

        assertTrue(result.await().success());
        // The label index answers with the login window's key and the labels the server holds, in
        // order.
        assertEquals("sdk_login_window", result.result.data().json().optString("key"));
        assertEquals("新人礼包", result.result.data().json().optJSONArray("labels").optString(0));
    }
}
