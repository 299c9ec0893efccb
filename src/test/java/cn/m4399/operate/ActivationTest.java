/*
 * Robolectric tests of the activation check. Each test starts a stub platform server that knows
 * game g1, sets up a game activity, and initializes and logs in user 1001 through the Platform
 * helpers. It then drives ActivationController or AccountManager.login. The server's flags
 * activationOpen, activationNeedsCheck and activationCountdown choose the branch the check takes.
 * The tests then assert on the dialogs shown, the activities started, the captured result and the
 * devices the server recorded as activated. Dialogs are found by a view id they contain.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.stub.PlatformServer;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.VersionInfo;
import cn.m4399.operate.support.app.HtmlFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * Handed to Platform.init. The game's callbacks land here, which is how the close test sees
     * the logout.
     */
    private final List<String> gameEvents = new ArrayList<>();
    private PlatformServer server;
    private ActivityController<Activity> gameController;
    private Activity game;

    /**
     * Robolectric's setup() takes the activity through create, start and resume before the
     * platform is initialized against it.
     */
    @Before
    public void setUp() throws Exception {
        server = Platform.start();
        server.games.add("g1");
        gameController = Robolectric.buildActivity(Activity.class).setup();
        game = gameController.get();
        Platform.init(game, gameEvents);
        Platform.logIn(server, "1001");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("operate.server");
    }

    /** Waits for a dialog that shows the view. */
    private static Dialog awaitDialog(String id) throws InterruptedException {
        // The dialog must be the latest one, be showing and contain the view. The assert catches
        // an idleUntil that returned without the condition holding.
        int view = DisplayUtils.resourceId(id);
        Platform.Condition shown = () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(view) != null;
        Platform.idleUntil(shown);
        assertTrue("no dialog", shown.holds());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the dialog's TextView by resource id as a string.
     */
    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(DisplayUtils.resourceId(id))).getText().toString();
    }

    /**
     * Builds a controller for the game activity with the capture as its callback and starts it at
     * once.
     */
    private ActivationController start(Platform.Capture<Void> result) {
        ActivationController controller = new ActivationController(game, result);
        controller.start();
        return controller;
    }

    /**
     * Puts a package with the game-box name on the device and records installerOfThisGame as the
     * installer of the app under test. Null records no installer.
     */
    private static void installGameBox(String installerOfThisGame) {
        PackageInfo box = new PackageInfo();
        box.packageName = VersionInfo.GAME_BOX_PACKAGE;
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(manager).installPackage(box);
        manager.setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), installerOfThisGame);
    }

    /**
     * Closed activation intercepts at login, logout dismisses the intercept, and once activation
     * is open a fresh login reports this device.
     */
    @Test
    public void eachLoginIsCheckedAndLogoutCancelsTheCheck() throws Exception {
        // A fresh platform keeps out a device that was not activated.
        AccountManager.login(game, new Platform.Capture<UserModel>());
        // An OK dialog comes before the intercept and must be confirmed to reach it.
        awaitDialog("m4399_ope_id_btn_ok").findViewById(DisplayUtils.resourceId("m4399_ope_id_btn_ok")).performClick();
        Dialog intercept = awaitDialog("m4399_ope_id_ib_close");
        assertEquals("activation closed", text(intercept, "m4399_ope_id_tv_message"));

        AccountManager.logout(false);
        assertFalse(intercept.isShowing());

        // Activation is opened and the user is logged in again before the second login.
        server.activationOpen = true;
        Platform.logIn(server, "1001");
        Platform.Capture<UserModel> login = new Platform.Capture<>();
        AccountManager.login(game, login);
        login.await();
        String device = ActivityProvider.getInstance().deviceId();
        // The report can arrive after login completes, so the test waits for the device id to
        // appear on the server.
        Platform.idleUntil(() -> server.activatedDevices.contains(device));
        assertTrue("activation reported", server.activatedDevices.contains(device));
    }

    @Test
    public void aDeclinedRetryAfterANetworkErrorFinishesBad() throws Exception {
        Platform.disconnect();
        Platform.Capture<Void> result = new Platform.Capture<>();
        start(result);

        Dialog prompt = awaitDialog("m4399_ope_id_btn_cancel");
        prompt.findViewById(DisplayUtils.resourceId("m4399_ope_id_btn_cancel")).performClick();

        assertSame(AlResult.BAD, result.await());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anAllowedDeviceProceedsAndIsReported() throws Exception {
        server.activationOpen = true;
        Platform.Capture<Void> result = new Platform.Capture<>();
        start(result);

        assertTrue(result.await().success());
        Platform.idleUntil(() -> !server.activatedDevices.isEmpty());
        assertTrue(server.activatedDevices.contains(ActivityProvider.getInstance().deviceId()));
        // No dialog was ever shown during this flow.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNeededCheckAsksUntilThePlayerComesBackWithTheGameBox() throws Exception {
        server.activationOpen = true;
        server.activationNeedsCheck = true;
        Platform.Capture<Void> result = new Platform.Capture<>();
        start(result);

        Dialog confirm = awaitDialog("m4399_ope_id_btn_ok");
        assertEquals("activate with the game box", text(confirm, "m4399_ope_id_tv_message"));
        confirm.findViewById(DisplayUtils.resourceId("m4399_ope_id_btn_ok")).performClick();
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.url() + "/pages/activation.html", page.getStringExtra(HtmlFragment.KEY_ENTRY_URL));

        // Back without the game box, the dialog stays.
        Platform.runTask(Activity.class);
        // Pausing and resuming stands in for the player coming back from the page.
        gameController.pause().resume();
        // Runs the work that the resume posted before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirm.isShowing());
        assertNull(result.result);

        installGameBox(null);
        // The game box is now installed, so this resume completes the check and closes the dialog.
        gameController.pause().resume();
        assertTrue(result.await().success());
        assertFalse(confirm.isShowing());
    }

    @Test
    public void theExtraStateCountsOnlyWhenTheConfigEnablesIt() throws Exception {
        ActivationController controller = new ActivationController(game, new Platform.Capture<Void>());
        assertFalse(controller.shouldSkipIntercept());

        installGameBox(null);
        assertTrue("the game box is on the device", controller.shouldSkipIntercept());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(VersionInfo.GAME_BOX_PACKAGE);
        // The package is removed but the game box is recorded as the installer, so only the
        // installer case remains.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), VersionInfo.GAME_BOX_PACKAGE);
        assertFalse(controller.shouldSkipIntercept());
        ActivityProvider.getInstance().getConfig().activation.extraCheckEnabled = true;
        assertTrue("installed through the game box", controller.shouldSkipIntercept());
    }

    @Test
    public void aClosedActivationInterceptsAndItsButtonRoutesTheEnterAction() throws Exception {
        Platform.Capture<Void> result = new Platform.Capture<>();
        start(result);

        Dialog intercept = awaitDialog("m4399_ope_id_ib_close");
        assertEquals("activation closed", text(intercept, "m4399_ope_id_tv_message"));
        assertEquals("enter", text(intercept, "m4399_ope_id_btn_ok"));
        intercept.findViewById(DisplayUtils.resourceId("m4399_ope_id_btn_ok")).performClick();

        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(server.url() + "/pages/activation-enter.html", page.getStringExtra(HtmlFragment.KEY_ENTRY_URL));
        assertTrue(intercept.isShowing());
        assertNull(result.result);
    }

    @Test
    public void theCountdownClosesTheInterceptAndChecksAgain() throws Exception {
        server.activationCountdown = 3000L;
        Platform.Capture<Void> result = new Platform.Capture<>();
        start(result);
        Dialog intercept = awaitDialog("m4399_ope_id_ib_close");

        // Flipped before the countdown runs out, so the second check sees it.
        server.activationOpen = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(intercept.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(intercept.isShowing());
        assertTrue(result.await().success());
    }

    @Test
    public void closingTheInterceptKicksOutAndFinishesBad() throws Exception {
        Platform.Capture<Void> result = new Platform.Capture<>();
        start(result);
        Dialog intercept = awaitDialog("m4399_ope_id_ib_close");

        intercept.findViewById(DisplayUtils.resourceId("m4399_ope_id_ib_close")).performClick();

        // Read without await, so the result must already be set when performClick returns.
        assertSame(AlResult.BAD, result.result);
        assertFalse(intercept.isShowing());
        assertFalse(ActivityProvider.getInstance().currentUser().isValid());
        assertEquals("[logout false]", gameEvents.toString());
    }

    @Test
    public void cancelDismissesTheDialogAndStopsTheCallback() throws Exception {
        server.activationCountdown = 1000L;
        Platform.Capture<Void> result = new Platform.Capture<>();
        ActivationController controller = start(result);
        Dialog intercept = awaitDialog("m4399_ope_id_ib_close");

        controller.cancel();
        assertFalse(intercept.isShowing());
        controller.proceed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(result.result);
    }

    @Test
    public void theCheckResultParsesWhatTheServerLeavesOut() throws Exception {
        ActivationController.ActivationCheckResult result = newCheckResult();
        assertFalse(result.isSuccess(200, new JSONObject("{\"code\":606}")));
        assertTrue(result.isSuccess(200, new JSONObject("{\"code\":200}")));

        result.parse(new JSONObject("{\"allow\":true}"));
        assertTrue(result.isAllow());
        assertFalse(result.isNeedCheck());
        assertNull(result.getContent());
        assertNull(result.getButtonName());
        assertNull(result.getEnterConfig());
        assertNull(result.getCountdown());

        result = newCheckResult();
        result.parse(new JSONObject("{\"config\":{\"content\":\"c\",\"buttons\":[]},\"countdown\":0}"));
        assertFalse(result.isAllow());
        assertEquals("c", result.getContent());
        assertNull(result.getButtonName());
        assertEquals(Long.valueOf(0), result.getCountdown());
    }

    private static ActivationController.ActivationCheckResult newCheckResult() throws Exception {
        // Built by reflection through the declared constructor, as HttpRequest.execute builds
        // models.
        java.lang.reflect.Constructor<ActivationController.ActivationCheckResult> constructor =
                ActivationController.ActivationCheckResult.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
