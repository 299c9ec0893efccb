/*
 * Drives the anti-addiction heartbeat against the PlatformServer stub, with the Robolectric main
 * looper standing in for the clock. setUp clears the current user, starts the stub with activation
 * open, runs Platform.init, and takes the server-side player record for "1001", whose played,
 * code, token and apply fields the tests read and set. logIn ends a login the way the login hooks
 * do and waits for the first answer, and pass(n) advances the clock by n seconds and waits for the
 * beat then due to be answered. shownMessage and press read and click the latest dialog, so the
 * tests can follow the notices, prompts and failure policy that beat answers bring.
 */
package cn.m4399.operate.heartbeat.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import cn.m4399.operate.Platform;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {
    private final List<String> gameEvents = new ArrayList<>();
    private PlatformServer server;
    private PlatformServer.Player player;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // An empty UserModel means no beats run for a user left over from another test; tearDown
        // resets it the same way.
        ActivityProvider.getInstance().setCurrentUser(new UserModel());
        server = Platform.start();
        server.games.add("g1");
        // The device is let in, so no intercept dialog stands over the beats' dialogs.
        server.activationOpen = true;
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Platform.init(game, gameEvents);
        player = server.player("1001");
    }

    @After
    public void tearDown() {
        ActivityProvider.getInstance().setCurrentUser(new UserModel());
        server.stop();
        System.clearProperty("operate.server");
    }

    /** Logs the user in, as LoginDoneCallback ends a login, and waits for the first answer. */
    private void logIn(String uid) throws InterruptedException {
        Platform.logIn(server, uid);
        // onLoginFinished is what starts the beats; the wait ends once the server has handed the
        // player a token.
        ActivityProvider.getInstance().loginHooks().onLoginFinished();
        Platform.idleUntil(() -> server.player(uid).token != null);
        pass(0);
    }

    /** Lets the seconds pass, and waits for the beat that is due then to be answered. */
    private void pass(int seconds) throws InterruptedException {
        // idleFor fires the timers due within the given seconds, the sleep leaves real time for
        // the request made off the main thread, and the final idle delivers the answer's
        // callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null both when no dialog was ever shown and when the latest one has been
        // dismissed.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(DisplayUtils.resourceId("m4399_ope_id_tv_message"))).getText().toString();
    }

    private static void press(String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Buttons are matched by their text, not by id; when neither the OK nor the cancel button
        // shows that text, an AssertionError is thrown.
        for (String id : new String[]{"m4399_ope_id_btn_ok", "m4399_ope_id_btn_cancel"}) {
            TextView view = (TextView) dialog.findViewById(DisplayUtils.resourceId(id));
            if (button.equals(view.getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }

    @Test
    public void aLoginStartsSignedBeatsAtTheAnsweredInterval() throws Exception {
        // With an interval of 30 seconds, played grows by 30 for each 30 seconds that pass: 30,
        // then 60.
        server.heartbeatInterval = 30;
        logIn("1001");

        pass(30);
        assertEquals(30, player.played);
        pass(30);
        assertEquals(60, player.played);
        assertNull(shownMessage());

        // A logout stops the beats and keeps the time not yet reported, which the next login reports.
        pass(20);
        // Logging out 20 seconds after the last beat stores those 20 seconds for 1001; no beats
        // run while logged out, and the next login reports them, 60 + 20 = 80.
        ActivityProvider.getInstance().setCurrentUser(new UserModel());
        assertEquals(20, HeartbeatStore.load("1001"));
        pass(60);
        assertEquals(60, player.played);
        logIn("1001");
        Platform.idleUntil(() -> player.played == 80);
        assertEquals(80, player.played);

        // A beat in flight at logout reports its own time when answered, and nothing comes after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        ActivityProvider.getInstance().setCurrentUser(new UserModel());
        pass(0);
        assertEquals(110, player.played);
        assertEquals(0, HeartbeatStore.load("1001"));
        pass(60);
        assertFalse("no beat for the empty user", server.players.containsKey(""));
    }

    @Test
    public void aWronglySignedAnswerFailsValidationEvenWhenNoSignIsRequired() throws Exception {
        // The stub spoils the sign on its answers, and the failure dialog still shows although
        // signRequired is off.
        server.signSpoiled = true;
        ActivityProvider.getInstance().getConfig().heartbeat.signRequired = false;
        logIn("1001");

        Platform.idleUntil(() -> shownMessage() != null);
        assertEquals("the platform cannot be reached", shownMessage());
    }

    @Test
    public void failingBeatsShowThePolicyDialogAfterTheRetries() throws Exception {
        logIn("1001");
        // With code 500 the first failed beat is retried silently and the second brings up the
        // policy dialog; "retry" with code 200 restores the beats.
        player.code = 500;
        pass(60);
        assertNull("one failure is retried", shownMessage());
        pass(60);
        assertEquals("the platform cannot be reached", shownMessage());

        player.code = 200;
        press("retry");
        Platform.idleUntil(() -> player.played == 180);
        pass(0);
        pass(1);
        assertNull(shownMessage());

        player.code = 500;
        pass(60);
        pass(60);
        // "exit_popup" only closes the dialog; after the second policy action is changed to
        // "kill_process" and Platform.init runs again, that button finishes the game activity.
        press("exit_popup");
        pass(1);
        assertNull(shownMessage());

        server.policyActions.set(1, "kill_process");
        Platform.init(game, gameEvents);
        pass(60);
        press("kill_process");
        assertTrue(game.isFinishing());

        // With the failure policy disabled, a failure logs the user out with no dialog and the
        // game hears "logout false".
        ActivityProvider.getInstance().getConfig().failurePolicy.enabled = false;
        pass(60);
        assertFalse(ActivityProvider.getInstance().currentUser().isValid());
        assertEquals("[logout false]", gameEvents.toString());
    }

    @Test
    public void eachAnswerCodeIsAppliedThroughTheHost() throws Exception {
        logIn("1001");
        // A 201 answer shows the notice from apply, and a later answer without one takes it down.
        player.code = 201;
        player.apply.put("notice", PlatformServer.object("title", "n", "message", "a notice"));
        pass(60);
        assertEquals("a notice", shownMessage());
        player.code = 200;
        pass(60);
        assertNull("an answer without a notice takes it down", shownMessage());

        player.code = 201;
        player.apply.put("prompt", PlatformServer.object("title", "p", "message", "a prompt"));
        // While the prompt is open, beats stop, so played stays at 180 through 120 seconds; after
        // confirming, the pending notice shows and the next beat reports the held time too, 180 +
        // 120 + 60 = 360.
        player.apply.put("pending", PlatformServer.object("title", "later", "message", "pending"));
        pass(60);
        assertEquals("a prompt", shownMessage());
        pass(120);
        assertEquals("the beats wait for the player", 180, player.played);
        press("确定");
        assertEquals("pending", shownMessage());
        pass(60);
        assertEquals(360, player.played);

        player.code = 202;
        player.apply.put("account", PlatformServer.object("title", "a", "message", "forced", "force", true));
        pass(60);
        assertEquals("forced", shownMessage());
        press("确定");

        // Trace of played: 360 + 60 for the forced 202 beat = 420, + 60 for the 203 beat = 480,
        // then the next beat after only 5 seconds = 485.
        player.code = 203;
        pass(60);
        player.code = 200;
        pass(5);
        assertEquals("203 brings the next beat in 5 seconds", 485, player.played);

        // After the token changes on the server, two 60-second passes still add 120, 485 + 120 =
        // 605, so no time is lost across the renewal.
        player.token = "renewed";
        pass(60);
        pass(60);
        assertEquals("402 drops the token, and the next beat gets the new one", 605, player.played);

        // Three beats answered with a non-forced 202 add 3 × 60, 605 + 180 = 785.
        player.code = 202;
        pass(60);
        pass(60);
        pass(60);
        assertEquals("a non-forced 202 is applied once, and the beats go on after each", 785, player.played);
    }

    @Test
    public void aSwitchKeepsThePreviousPlayersTimeAndANewUserReportsItsStoredTime() throws Exception {
        // 1001 plays 20 seconds, then 1002 logs in with 40 seconds already stored; 1002 reports
        // those 40 with its fresh token, clearing its store, while 1001's 20 stay stored until
        // 1001 logs in again.
        logIn("1001");
        pass(20);
        HeartbeatStore.save("1002", 40);
        logIn("1002");

        Platform.idleUntil(() -> server.player("1002").played == 40);
        assertEquals(40, server.player("1002").played);
        assertEquals("the stored time goes with the token just answered", server.player("1002").token, server.player("1002").sentToken);
        assertEquals(0, HeartbeatStore.load("1002"));
        assertEquals(20, HeartbeatStore.load("1001"));

        logIn("1001");
        Platform.idleUntil(() -> player.played == 20);
        assertEquals(20, player.played);
    }
}
