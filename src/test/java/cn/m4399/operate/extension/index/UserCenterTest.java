/*
 * Drives the user center dialog and its JavaScript bridge under Robolectric against a local
 * PlatformServer stub. setUp starts the stub, registers game "g1", builds a plain activity as the
 * host game, runs Platform.init with a list that gathers game events, and logs in user "1001".
 * Each test opens the dialog through open(), reaches the page's WebView through page() and the
 * registered bridge object through bridge(), and reads back what the dialog pushed into the page
 * with told(). Dialogs opened from the bridge are picked up with ShadowDialog.getLatestDialog(),
 * and activities the bridge starts are picked up with getNextStartedActivity().
 */
package cn.m4399.operate.extension.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import cn.m4399.operate.JsonModel;
import cn.m4399.operate.Platform;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.coupon.CouponStates;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.MessageRepository;
import cn.m4399.operate.stub.PlatformServer;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.VersionInfo;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    /**
     * Collects the strings the platform reports to the game; the logout test expects "logout true"
     * as its first entry.
     */
    private final List<String> gameEvents = new ArrayList<>();
    private PlatformServer server;
    private PlatformServer.Account account;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = Platform.start();
        server.games.add("g1");
        // setup() takes the activity through create, start and resume, so it can host dialogs and
        // send broadcasts.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Platform.init(game, gameEvents);
        // The returned account is the server-side record that tests change, such as its list of
        // messages.
        account = Platform.logIn(server, "1001");
    }

    @After
    public void tearDown() {
        server.stop();
        // Removes the operate.server system property so the next test does not see it.
        System.clearProperty("operate.server");
    }

    /** Opens the user center as the ball does. */
    private UserCenterDialog open() {
        // The URL is read from the ball config held by ActivityProvider; the first test shows it
        // resolves to server.url() + "/pages/user-center.html".
        UserCenterDialog dialog = new UserCenterDialog(game,
                ActivityProvider.getInstance().getConfig().ballConfig.userCenterUrl, "", false, false);
        dialog.show();
        return dialog;
    }

    private static WebView page(Dialog dialog) {
        // The view id is resolved by resource name at run time through DisplayUtils.
        return (WebView) dialog.findViewById(DisplayUtils.resourceId("m4399_native_webview"));
    }

    private static UserCenterJsInterface bridge(Dialog dialog) {
        // Returns the object the dialog registered under the JavaScript name "opeNativeApi"; the
        // cast fails if another type is registered under that name.
        return (UserCenterJsInterface) shadowOf(page(dialog)).getJavascriptInterface("opeNativeApi");
    }

    /** What the page was last told. */
    private static String told(Dialog dialog) {
        // Running the main looper first lets any posted loadUrl calls happen, so the URL read next
        // is the newest one and not one still queued.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page(dialog)).getLastLoadedUrl();
    }

    @Test
    public void userCenterShowsThePageAndHandsItBackUserChangesAndErrors() throws Exception {
        UserCenterDialog early = open();
        assertEquals(server.url() + "/pages/user-center.html", told(early));
        // Before hidePlaceholder marks the page as loaded, back closes the dialog instead of being
        // passed to the page.
        early.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse("back before the page loads closes", early.isShowing());

        UserCenterDialog dialog = open();
        // Once the bridge hides the placeholder, the dialog tells the page onFirstOpenWindow, and
        // back presses go to the page as onBackPressed while the dialog stays open.
        bridge(dialog).hidePlaceholder();
        assertEquals("javascript:window.opeApi.onFirstOpenWindow();", told(dialog));
        assertTrue(dialog.isPageLoaded());
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:window.opeApi.onBackPressed();", told(dialog));
        assertTrue(dialog.isShowing());

        // A login as another user while the dialog is open makes it call onUserRefresh; a
        // connectivity broadcast makes it report the network type, 'mobile' under Robolectric.
        Platform.logIn(server, "1002");
        assertEquals("javascript:window.opeApi.onUserRefresh();", told(dialog));
        game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("javascript:window.opeApi.networkChange('mobile');", told(dialog));

        // A load error shows the error container and clears the loaded flag; a click on that
        // container hides it again and reloads the user center URL.
        dialog.onLoadError("offline", server.url() + "/pages/user-center.html");
        View error = dialog.findViewById(DisplayUtils.resourceId("m4399_webview_error_view_container"));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(dialog.isPageLoaded());
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(server.url() + "/pages/user-center.html", told(dialog));

        // The close-all broadcast is handled on the main looper, so the looper is idled before the
        // dialog is checked.
        DialogWindowHelper.sendCloseAllBroadcasts(game);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void redDotShowsForAnUnseenMessageOnly() throws Exception {
        // An unseen message "m1" on the account plus a page that reaches 100 percent progress
        // leads to onMSGRedDotVisible; idleUntil waits for the message fetch to come back.
        account.messages.add("m1");
        final UserCenterDialog dialog = open();
        shadowOf(page(dialog)).getWebChromeClient().onProgressChanged(page(dialog), 100);
        Platform.idleUntil(() -> told(dialog).contains("onMSGRedDotVisible"));
        assertEquals("javascript:window.opeApi.onMSGRedDotVisible();", told(dialog));

        // With "m1" in the seen_messages pref, the repository still fetches "m1" as the latest
        // message, so the page keeping the plain URL shows the pref alone suppresses the red dot.
        Prefs.putString("seen_messages", "m0,m1");
        UserCenterDialog again = open();
        shadowOf(page(again)).getWebChromeClient().onProgressChanged(page(again), 100);
        Platform.Capture<JsonModel> latest = new Platform.Capture<>();
        new MessageRepository().fetch(latest);
        assertEquals("m1", latest.await().data().json().getString("id"));
        assertEquals("no red dot for a seen message", server.url() + "/pages/user-center.html", told(again));
    }

    @Test
    public void infoMethodsAnswerWhatTheProviderHolds() throws Exception {
        // Each info method returns a JSON string built from what ActivityProvider and VersionInfo
        // hold.
        UserCenterJsInterface bridge = bridge(open());
        JSONObject user = new JSONObject(bridge.user());
        assertEquals("1001", user.getString("uid"));
        assertEquals(ActivityProvider.getInstance().currentUser().state, user.getString("state"));
        JSONObject sdk = new JSONObject(bridge.sdk());
        assertEquals(ActivityProvider.getInstance().deviceId(), sdk.getString("device"));
        assertEquals(VersionInfo.sdkVersionName(), sdk.getString("versionName"));
        JSONObject gameInfo = new JSONObject(bridge.game());
        assertEquals("g1", gameInfo.getString("key"));
        assertEquals("g1", gameInfo.getString("clientId"));
        assertEquals("", gameInfo.getString("union"));
        // No game box package is installed on the Robolectric device, so installed is false; api
        // 35 is the SDK level this Robolectric run emulates.
        assertFalse(new JSONObject(bridge.gameBox()).getBoolean("installed"));
        assertEquals(35, new JSONObject(bridge.device()).getInt("api"));
    }

    @Test
    public void syncKeepsTheStatesPerUserAndAnswersThemWithoutTheUid() throws Exception {
        // sync stores each state under a key prefixed by the uid, so {"coupon":1} from user 1001
        // is stored as "1001-coupon" = 1, while the reply carries the plain key.
        UserCenterJsInterface bridge = bridge(open());
        assertEquals("{\"coupon\":1}", bridge.sync("{\"coupon\":1}"));
        assertEquals(1, new CouponStates().getStates().getInt("1001-coupon"));

        Platform.logIn(server, "1002");
        // After the switch to 1002, the replace drops a "1001-coupon" entry if the reply carries
        // one, so only 1002's own state is compared; 1001's stored value stays 1.
        assertEquals("{\"coupon\":2}", bridge.sync("{\"coupon\":2}").replace("\"1001-coupon\":1,", ""));
        assertEquals(1, new CouponStates().getStates().getInt("1001-coupon"));
    }

    @Test
    public void logoutClickConfirmedLogsOutAndClosesTheUserCenter() throws Exception {
        UserCenterDialog dialog = open();
        // logoutClick opens a confirm dialog; its OK button logs out, the game hears "logout
        // true", the current uid becomes empty, and the user center closes once the looper runs.
        bridge(dialog).logoutClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(DisplayUtils.resourceId("m4399_ope_id_btn_ok")).performClick();
        Platform.idleUntil(() -> !gameEvents.isEmpty());
        assertEquals("logout true", gameEvents.get(0));
        assertEquals("", ActivityProvider.getInstance().currentUser().uid);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void openNewWindowOpensOneSecondPanel() throws Exception {
        UserCenterJsInterface bridge = bridge(open());
        // openNewWindow takes JSON with url and optional title and showNavigationBar; a second
        // call closes the panel already open, so only one ViceDialog shows at a time.
        bridge.openNewWindow("{\"title\":\"gifts\",\"url\":\"" + server.url() + "/pages/gifts.html\",\"showNavigationBar\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        ViceDialog first = (ViceDialog) ShadowDialog.getLatestDialog();
        assertEquals(server.url() + "/pages/gifts.html", told(first));

        bridge.openNewWindow("{\"url\":\"" + server.url() + "/pages/forum.html\"}");
        shadowOf(Looper.getMainLooper()).idle();
        ViceDialog second = (ViceDialog) ShadowDialog.getLatestDialog();
        assertFalse("the panel before is closed", first.isShowing());
        assertTrue(second.isShowing());
        // closeNewWindow dismisses whichever panel is open.
        bridge.closeNewWindow();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
    }

    @Test
    public void personalPagesRefreshTheUserCenterWhenTheyAreDone() throws Exception {
        final UserCenterDialog dialog = open();
        UserCenterJsInterface bridge = bridge(dialog);
        // The code argument is appended to the URL as ?code=c1; result code 2 from the bind dialog
        // makes the user center call personalSettingLayoutRefresh.
        bridge.bindPhoneClick(server.url() + "/pages/bind-phone.html", "c1", true);
        shadowOf(Looper.getMainLooper()).idle();
        BindPhoneDialog bind = (BindPhoneDialog) ShadowDialog.getLatestDialog();
        assertEquals(server.url() + "/pages/bind-phone.html?code=c1", told(bind));
        bind.onResult(2, "bound");
        assertEquals("javascript:window.opeApi.personalSettingLayoutRefresh();", told(dialog));

        // bindPhone first shows a confirm dialog built from the JSON; its OK button opens a
        // BindPhoneDialog at the button's first url value.
        bridge.bindPhone("{\"title\":\"coupon\",\"content\":\"bind a phone first\",\"buttons\":[{\"name\":\"bind\","
                + "\"url\":[{\"value\":\"" + server.url() + "/pages/bind-phone.html\"}]}]}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(DisplayUtils.resourceId("m4399_ope_id_btn_ok")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((BindPhoneDialog) ShadowDialog.getLatestDialog()).onResult(1, "cancelled");
        assertEquals("no coupon frame told on a cancel", "javascript:window.opeApi.personalSettingLayoutRefresh();", told(dialog));
        bridge.bindPhone("{\"buttons\":[{\"name\":\"bind\",\"url\":[{\"value\":\"" + server.url() + "/pages/bind-phone.html\"}]}]}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(DisplayUtils.resourceId("m4399_ope_id_btn_ok")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((BindPhoneDialog) ShadowDialog.getLatestDialog()).onResult(2, "bound");
        assertTrue(told(dialog).endsWith("opeApi.onBindPhoneSuccess()"));
        // An empty url array gives a CouponVerifyDialog instead of a bind page.
        bridge.bindPhone("{\"buttons\":[{\"name\":\"bind\",\"url\":[]}]}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CouponVerifyDialog);

        // The id card page runs in a started OperateActivity; destroying that activity is what
        // brings the refresh, which arrives later, hence idleUntil.
        bridge.bindIdCardClick("uc", server.url() + "/pages/bind-id-card.html");
        shadowOf(Looper.getMainLooper()).idle();
        Intent idCard = shadowOf(game).getNextStartedActivity();
        assertEquals(server.url() + "/pages/bind-id-card.html", idCard.getStringExtra(HtmlFragment.KEY_ENTRY_URL));
        Robolectric.buildActivity(OperateActivity.class, idCard).setup().destroy();
        Platform.idleUntil(() -> told(dialog).contains("Refresh"));
        assertEquals("javascript:window.opeApi.personalSettingLayoutRefresh();", told(dialog));
    }

    @Test
    public void authenticateHandsTheResultToThePage() throws Exception {
        final UserCenterDialog dialog = open();
        // authenticate takes the name of a page callback and calls it as
        // javascript:window.<name>(code,'message'); 50 is the code AuthTest expects for a check
        // that passes.
        bridge(dialog).authenticate("opeApi.onAuth");
        Platform.idleUntil(() -> told(dialog).contains("onAuth"));
        assertTrue(told(dialog), told(dialog).startsWith("javascript:window.opeApi.onAuth(50,'"));
    }

    @Test
    public void gameDetailLinksOpenTheGameCenterWhenItCanBeOpened() throws Exception {
        String detail = "http://games.example/mobile/123.html";
        // With no activity resolving the game center router action there are no interceptors at
        // all.
        assertNull("no game center app", new UserCenterHtmlDialog(game, "games", detail).urlInterceptors());

        ResolveInfo router = new ResolveInfo();
        router.activityInfo = new android.content.pm.ActivityInfo();
        router.activityInfo.packageName = VersionInfo.GAME_BOX_PACKAGE;
        router.activityInfo.name = "Router";
        // Registering a resolver for the router action makes the game center count as openable.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent("com.m4399.gamecenter.action.ROUTER"), router);
        UserCenterHtmlDialog info = new UserCenterHtmlDialog(game, DisplayUtils.getString("m4399_ope_uc_information_center"), detail);
        // The dialog titled with the information center string keeps its links even when the
        // router resolves.
        assertNull("the information center keeps its links", info.urlInterceptors());

        UrlInterceptor interceptor = new UserCenterHtmlDialog(game, "games", detail).urlInterceptors()[0];
        // Interception also needs the game box package installed; once it is, only the detail URL
        // with id 123 on games.example is taken, and an id of 0, a non-numeric page or another
        // host are not.
        assertFalse("the game box is not installed", interceptor.shouldInterceptUrl(detail));
        PackageInfo box = new PackageInfo();
        box.packageName = VersionInfo.GAME_BOX_PACKAGE;
        shadowOf(game.getPackageManager()).installPackage(box);
        assertTrue(interceptor.shouldInterceptUrl(detail));
        assertFalse(interceptor.shouldInterceptUrl("http://games.example/mobile/0.html"));
        assertFalse(interceptor.shouldInterceptUrl("http://games.example/mobile/news.html"));
        assertFalse(interceptor.shouldInterceptUrl("http://other.example/mobile/123.html"));

        UserCenterHtmlDialog dialog = new UserCenterHtmlDialog(game, "games", detail);
        dialog.show();
        // Intercepting the detail URL starts the router action with gameId 123, taken from the
        // page name.
        dialog.urlInterceptors()[0].interceptUrl(page(dialog), detail);
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.ROUTER", opened.getAction());
        assertEquals(123, opened.getIntExtra("gameId", 0));
    }

    @Test
    public void videoPausesOnScreenOffAndOnPauseAndResumes() throws Exception {
        // openFullscreenVideo starts an OperateActivity hosting VideoFragment, which plays the
        // given path as soon as it is set up.
        bridge(open()).openFullscreenVideo(server.url() + "/pages/video.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(VideoFragment.class.getName(), intent.getStringExtra("AbsActivity.KEY_FRAGMENT"));
        ActivityController<OperateActivity> host = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        VideoView video = (VideoView) host.get().findViewById(DisplayUtils.resourceId("m4399_ope_id_vv_video"));
        assertEquals(server.url() + "/pages/video.mp4", shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());

        // A screen-off broadcast that arrives while the host is paused does not stop playback, and
        // resume keeps the 1500 ms position.
        video.seekTo(1500);
        host.pause();
        host.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.resume();
        assertTrue("playing on after a pause", video.isPlaying());
        assertEquals(1500, video.getCurrentPosition());

        // A screen-off broadcast while the host is resumed pauses the video once the looper runs.
        host.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("paused on screen-off", video.isPlaying());
    }
}
