/*
 * Exercises AuthManager.checkAuth and the id card step against the PlatformServer stub, where
 * authFlow picks which auth dialog the server asks for and the account's validateState is the
 * real-name state the server reports. Outcome records the code and message given to the listener,
 * and awaitDialog waits until the latest dialog of a named class is showing. The tests follow each
 * path to its code: 50 when the check passes, 51 to 54 and 56 for the player's choices and states,
 * and 57 for a missing config or a network error.
 */
package cn.m4399.operate.main.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.Platform;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.stub.PlatformServer;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.HtmlFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    private PlatformServer server;
    private PlatformServer.Account account;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = Platform.start();
        server.games.add("g1");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Platform.init(game, new ArrayList<String>());
        // skippedStates is static, so a skip from an earlier test would change what check()
        // answers; it is cleared before each test.
        AuthManager.skippedStates.clear();
        account = Platform.logIn(server, "1001");
        // State 0 is the unverified state, so checkAuth goes on to show a dialog.
        account.validateState = 0;
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("operate.server");
    }

    /** Keeps the code and message that it hears. */
    static class Outcome implements OpeResultListener {
        volatile Integer code;
        volatile String message;

        @Override
        public void onResult(int code, String message) {
            this.code = code;
            this.message = message;
        }

        int await() throws InterruptedException {
            Platform.idleUntil(() -> code != null);
            // Gives -1 when no result arrived while idleUntil waited.
            return code == null ? -1 : code;
        }
    }

    private Outcome check() {
        Outcome outcome = new Outcome();
        new AuthManager().checkAuth(game, outcome);
        return outcome;
    }

    /** Waits for a dialog of the named class. */
    private static Dialog awaitDialog(String type) throws InterruptedException {
        // The condition needs the dialog to be showing and its simple class name to match, so a
        // dismissed or different dialog keeps the wait going.
        Platform.Condition shown = () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && type.equals(ShadowDialog.getLatestDialog().getClass().getSimpleName());
        Platform.idleUntil(shown);
        assertTrue("no " + type, shown.holds());
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, String id) {
        dialog.findViewById(DisplayUtils.resourceId(id)).performClick();
    }

    @Test
    public void aPhoneStepBindsThePhoneAndPasses() throws Exception {
        // In the "phone" flow, the main button opens a PhoneBindDialog; result 1 keeps it open,
        // and result 2 answers 50 with the page's message, closes both dialogs and marks the
        // user's phone as bound with 2.
        server.authFlow = "phone";
        Outcome outcome = check();
        Dialog logic = awaitDialog("UnaryAuthDialog");
        click(logic, "m4399_ope_auth_logic_main_btn");

        PhoneBindDialog phone = (PhoneBindDialog) awaitDialog("PhoneBindDialog");
        WebView page = (WebView) phone.findViewById(DisplayUtils.resourceId("m4399_native_webview"));
        assertEquals(server.url() + "/pages/bind-phone-auth.html", shadowOf(page).getLastLoadedUrl());
        PhoneBindDialog.JsInterface callback = (PhoneBindDialog.JsInterface) shadowOf(page).getJavascriptInterface("bindPhoneCallback");
        callback.onResult(1, "sent");
        assertTrue(phone.isShowing());
        callback.onResult(2, "bound");

        assertEquals(50, outcome.await());
        assertEquals("bound", outcome.message);
        assertFalse(phone.isShowing());
        assertFalse(logic.isShowing());
        assertEquals(2, ActivityProvider.getInstance().currentUser().phoneBound);
    }

    @Test
    public void checkAuthAnswersAtOnceWhenThereIsNoDialogToShow() throws Exception {
        // A verified account (state 1) answers 50 without a dialog; the "none" flow answers 57
        // with the missing-config string, and a dropped connection answers 57 with the network
        // error string.
        account.validateState = 1;
        assertEquals(50, check().await());

        account.validateState = 0;
        server.authFlow = "none";
        Outcome missing = check();
        assertEquals(57, missing.await());
        assertEquals(DisplayUtils.getString("m4399_ope_auth_logic_miss_config"), missing.message);

        Platform.disconnect();
        Outcome failed = check();
        assertEquals(57, failed.await());
        assertEquals(DisplayUtils.getString("m4399_network_error_normal"), failed.message);
    }

    @Test
    public void theResultTypeNamesTheDialog() throws Exception {
        // Each flow maps to one dialog class, and each of them labels its main button "verify".
        String[] flows = {"idcard", "and", "or"};
        String[] dialogs = {"UnaryAuthDialog", "AndAuthDialog", "OrAuthDialog"};
        for (int i = 0; i < flows.length; i++) {
            server.authFlow = flows[i];
            check();
            Dialog dialog = awaitDialog(dialogs[i]);
            assertEquals("verify", ((android.widget.TextView) dialog.findViewById(DisplayUtils.resourceId("m4399_ope_auth_logic_main_btn"))).getText().toString());
        }

        server.authFlow = "idcard";
        // State 3 shows the auditing dialog, and its main button answers 54.
        account.validateState = 3;
        Outcome auditing = check();
        click(awaitDialog("AuditingAuthDialog"), "m4399_ope_auth_logic_main_btn");
        assertEquals(54, auditing.await());
    }

    @Test
    public void thePlayerMayDenySkipOrChangeTheUser() throws Exception {
        // Closing answers 52; skipping answers 53, and a later check answers 53 at once, since its
        // code is set before any waiting.
        server.authSkippable = true;
        Outcome denied = check();
        click(awaitDialog("UnaryAuthDialog"), "m4399_ope_auth_logic_close_btn");
        assertEquals(52, denied.await());

        Outcome skipped = check();
        click(awaitDialog("UnaryAuthDialog"), "m4399_ope_auth_logic_skip_btn");
        assertEquals(53, skipped.await());
        Outcome again = check();
        assertEquals(Integer.valueOf(53), again.code);

        AuthManager.skippedStates.clear();
        Outcome changed = check();
        Dialog dialog = awaitDialog("UnaryAuthDialog");
        // Replacing the current user while the dialog is open answers 56 and dismisses the dialog.
        ActivityProvider.getInstance().setCurrentUser(new UserModel());
        assertEquals(Integer.valueOf(56), changed.code);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theIdCardStepMapsTheRefreshedRealNameState() throws Exception {
        // Each pair maps a server state to a code: 1→50, 0→51, 2→57, 3→54; the local state is
        // reset to 0 each round so the page is opened every time.
        int[][] stateToCode = {{1, 50}, {0, 51}, {2, 57}, {3, 54}};
        for (int[] pair : stateToCode) {
            account.validateState = pair[0];
            ActivityProvider.getInstance().currentUser().validateState = 0;
            Outcome outcome = new Outcome();
            new AuthStep.StIdCard().start(game, server.url() + "/pages/bind-id-card.html", outcome);

            Intent page = shadowOf(game).getNextStartedActivity();
            assertEquals(server.url() + "/pages/bind-id-card.html", page.getStringExtra(HtmlFragment.KEY_ENTRY_URL));
            // Destroying the page's activity is what triggers the state refresh and the answer.
            Robolectric.buildActivity(OperateActivity.class, page).setup().destroy();
            assertEquals(pair[1], outcome.await());
        }

        // A user who passed is not sent to the page again.
        ActivityProvider.getInstance().currentUser().validateState = 1;
        Outcome passed = new Outcome();
        new AuthStep.StIdCard().start(game, "unused", passed);
        // The code is already set right after start returns, and no activity was started, so the
        // URL is never used.
        assertEquals(Integer.valueOf(50), passed.code);
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
