/*
 * Tests ErrorRetryTask against a stub platform server. Each run asks for the init config of a
 * game, and the callback appends every result to a list. Success is delivered once. A network
 * error brings up a retry prompt, where retrying reaches the server and declining hands on a
 * network-error result. A failure code passes through with no prompt.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import cn.m4399.operate.stub.PlatformServer;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.ResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ErrorRetryTaskTest {
    /**
     * Results are kept in delivery order, so the count checks whether each run delivered exactly
     * once.
     */
    private final List<AlResult<JsonModel>> results = new ArrayList<>();
    private PlatformServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = Platform.start();
        server.games.add("g1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("operate.server");
    }

    private void run(String game) {
        // The request names a fixed url and relies on operate.server to send it to the stub
        // server.
        new ErrorRetryTask<>(activity,
                RequestSpec.of("https://m.gameapi.example/openapiv2/init-config.html", JsonModel.class).param("gid", game),
                new ResultCallback<JsonModel>() {
                    @Override
                    public void onResult(AlResult<JsonModel> result) {
                        results.add(result);
                    }
                }).execute();
    }

    private static void awaitResults(final List<?> results, final int count) throws InterruptedException {
        // Waits for at least count results, then asserts exactly count, so an extra delivery fails
        // the test.
        Platform.idleUntil(() -> results.size() >= count);
        assertEquals(count, results.size());
    }

    /** Waits for the retry prompt. */
    private static Dialog awaitPrompt() throws InterruptedException {
        // The prompt counts as the retry prompt only if its OK button shows the retry string.
        final int ok = DisplayUtils.resourceId("m4399_ope_id_btn_ok");
        Platform.idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing();
        });
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(DisplayUtils.getString("m4399_ope_action_retry"), ((TextView) prompt.findViewById(ok)).getText().toString());
        return prompt;
    }

    @Test
    public void successReachesTheCallbackOnce() throws Exception {
        run("g1");

        awaitResults(results, 1);
        assertTrue(results.get(0).success());
        // The stub echoes the requested gid as the game's client_id.
        assertEquals("g1", results.get(0).data().json().optJSONObject("game").optString("client_id"));
    }

    @Test
    public void networkErrorIsRetriedOrHandedOnWhenDeclined() throws Exception {
        String platform = server.url();
        Platform.disconnect();
        run("g1");
        Dialog prompt = awaitPrompt();
        // operate.server is pointed back at the server before the retry is clicked, so the retried
        // request can reach it.
        System.setProperty("operate.server", platform);
        prompt.findViewById(DisplayUtils.resourceId("m4399_ope_id_btn_ok")).performClick();

        awaitResults(results, 1);
        assertTrue(results.get(0).success());

        Platform.disconnect();
        run("g1");
        // Declining the prompt still delivers a result, marked as a network error.
        awaitPrompt().findViewById(DisplayUtils.resourceId("m4399_ope_id_btn_cancel")).performClick();

        awaitResults(results, 2);
        assertTrue(results.get(1).isNetworkError());
    }

    @Test
    public void failureCodePassesWithoutPrompt() throws Exception {
        run("unknown");

        awaitResults(results, 1);
        // The unknown game's 404 code reaches the callback as is, and no dialog is ever shown.
        assertEquals(404, results.get(0).code());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
