/*
 * Runs the example, not a test: Robolectric is the Android host that starts the game's activity,
 * and the stand-in platform (stubs/PlatformServer.java) answers on loopback, with operate.server
 * pointed at it. The runner does the player's part and the web login page's (it goes to the page's
 * callback URL) and prints each step's outcome. Run it with: mvn -B test -Pexample
 */
package cn.m4399.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.Platform;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.ServerConfig;
import cn.m4399.operate.stub.PlatformServer;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Robolectric gives the activities a host and records the activities they start instead of
 * launching them, so each screen is built here from its recorded intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    @Test
    public void run() throws Exception {
        PlatformServer server = Platform.start();
        // The key added here is the GAME_KEY that GameActivity puts in its OperateConfig and that
        // OperateCenter.init sends as "gid" in its config request.
        server.games.add(GameActivity.GAME_KEY);
        server.ballEnabled = true;
        server.addAccount("1001", "player");
        print("platform", server.url());

        // The config object from before init is kept so that the wait can spot a new one: init's
        // callback calls setConfig only on success, so an unchanged reference after the wait means
        // loading failed.
        ServerConfig before = ActivityProvider.getInstance().getConfig();
        // The game runs in its task, as on a device; the ball looks for it there when the game resumes.
        Platform.runTask(GameActivity.class);
        // setup() runs onCreate, where the game sets its key and calls OperateCenter.init, and
        // then resumes the activity. init has by then made it the current activity and registered
        // the resume callbacks, so this first resume already reaches the ball.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Platform.idleUntil(() -> ActivityProvider.getInstance().getConfig() != before);
        print("init", ActivityProvider.getInstance().getConfig() != before ? "server config loaded" : "no server config");

        // The click calls AccountManager.login, which starts the login page as an activity; the
        // game only gets its result later, in its login field.
        game.loginButton.performClick();
        Platform.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        // The wait used peek so the intent stays queued; getNextStartedActivity takes it out here.
        Intent page = shadowOf(game).getNextStartedActivity();
        print("login page", page == null ? "none" : page.getStringExtra(HtmlFragment.KEY_ENTRY_URL));
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, page).setup().get();
        WebView webView = (WebView) host.findViewById(DisplayUtils.resourceId("m4399_native_webview"));
        // The callback carries uid 1001, the account added at the start, and the state that the
        // server gives for that account's login. It is handed straight to the page's WebView
        // client, the way the page itself would load it.
        String callback = server.url() + "/openapiv2/oauth-callback.html?uid=1001&state=" + server.login("1001");
        // A true answer from shouldOverrideUrlLoading means the client takes the URL itself rather
        // than letting the WebView load it.
        boolean caught = ((AlWebViewClient) shadowOf(webView).getWebViewClient()).shouldOverrideUrlLoading(webView, callback);
        print("login page", "player 1001 logged in, callback " + (caught ? "caught" : "not caught"));

        int ok = DisplayUtils.resourceId("m4399_ope_id_btn_ok");
        // After the callback a dialog is shown that holds the ok button; the login result is only
        // awaited after the runner taps it.
        Platform.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView agree = (TextView) ShadowDialog.getLatestDialog().findViewById(ok);
        print("privacy", "the player taps " + agree.getText());
        agree.performClick();
        // login is volatile and set from the game's login callback, so this poll sees the write.
        Platform.idleUntil(() -> game.login != null);
        print("login", game.login == null ? "no result" : "code " + game.login.code() + ", uid "
                + game.login.data().uid + ", name " + game.login.data().name + "; the game's button reads "
                + game.loginButton.getText());

        // The stand-in keeps out a device that was not activated.
        int close = DisplayUtils.resourceId("m4399_ope_id_ib_close");
        // Waiting for a dialog that has a close button tells the intercept dialog apart from the
        // earlier privacy dialog. ActivationHook starts the check on the current activity after
        // each finished login.
        Platform.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(close) != null);
        Dialog intercept = ShadowDialog.getLatestDialog();
        print("activation", intercept.findViewById(close) == null ? "no check" : "intercept dialog "
                + (intercept.isShowing() ? "shown" : "closed") + ": " + ((TextView) intercept.findViewById(
                DisplayUtils.resourceId("m4399_ope_id_tv_message"))).getText());

        // The ball is added to the game's own views, so it is looked up through the game activity.
        Platform.idleUntil(() -> game.findViewById(DisplayUtils.resourceId("m4399_ope_id_pop_ball")) != null);
        View ball = game.findViewById(DisplayUtils.resourceId("m4399_ope_id_pop_ball"));
        print("ball", ball == null ? "none" : "shown over the game, prompt: "
                + ((TextView) game.findViewById(DisplayUtils.resourceId("m4399_ope_id_pop_content"))).getText());

        ball.performClick();
        // The latest dialog is read right after the click, with no wait.
        Dialog center = ShadowDialog.getLatestDialog();
        print("user center", center.getClass().getSimpleName() + (center.isShowing() ? " open" : " closed")
                + " over the game, its page " + ActivityProvider.getInstance().getConfig().ballConfig.userCenterUrl);
        server.stop();
    }

    /**
     * The prefix marks the runner's lines among the other output.
     */
    private static void print(String step, String outcome) {
        System.out.println("[example] " + step + ": " + outcome);
    }
}
