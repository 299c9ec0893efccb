package cn.m4399.operate;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.ServerConfig;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.stub.PlatformServer;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.Callback;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: starts the stand-in platform on a free loopback port, points the SDK at it, and
 * waits for asynchronous results while running the main looper.
 */
public final class Platform {
    private Platform() {
    }

    public static PlatformServer start() throws IOException {
        AppConfig.getInstance().init(RuntimeEnvironment.getApplication());
        // Port 0 takes any free loopback port. The URL built from the real port is then handed to
        // the SDK.
        PlatformServer server = new PlatformServer(0);
        server.start();
        System.setProperty("operate.server", server.url());
        return server;
    }

    /** Adds the account unless the stand-in knows it, logs it in there and makes it the SDK's current user. */
    public static PlatformServer.Account logIn(PlatformServer server, String uid) {
        // An existing account is reused, so fields a test set on it before this call, such as
        // messages, stay in place.
        PlatformServer.Account account = server.accounts.containsKey(uid) ? server.accounts.get(uid) : server.addAccount(uid, uid);
        UserModel user = new UserModel();
        user.uid = uid;
        // A fresh session state from the server. Only a user holding it counts as live to the
        // server.
        user.state = server.login(uid);
        ActivityProvider.getInstance().setCurrentUser(user);
        return account;
    }

    /** Points the SDK at a port where nothing answers, so requests end in a network error. */
    public static void disconnect() throws IOException {
        // Binding port 0 and closing the socket at once leaves a port with nothing listening on
        // it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("operate.server", "http://127.0.0.1:" + port);
    }

    /**
     * Starts the SDK for the game g1 on the game's activity, and waits for its server config; the
     * game's listener writes what it hears to the events.
     */
    public static void init(Activity game, final List<String> events) throws InterruptedException {
        // The config held before init. The wait below ends only once init replaces it with a
        // different object.
        final ServerConfig before = ActivityProvider.getInstance().getConfig();
        OperateCenter.getInstance().setConfig(new OperateConfig().setGameKey("g1"));
        OperateCenter.getInstance().init(game, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onUserAccountLogout(boolean fromLoginPage) {
                events.add("logout " + fromLoginPage);
            }

            @Override
            public void onSwitchUserAccountFinished(boolean useAccount, User user) {
                events.add("switch " + useAccount + " " + user.uid);
            }
        });
        // If init never fetches a config, this returns after ten seconds with the old one still in
        // place.
        idleUntil(() -> ActivityProvider.getInstance().getConfig() != before);
    }

    /** Gives the activity manager the task with the activity on top, as a device has while it runs. */
    public static void runTask(Class<? extends Activity> top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), top);
        // Replaces the whole task list with this single task.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    public static void idleUntil(Condition condition) throws InterruptedException {
        // When time runs out this returns without failing, so callers assert the condition again
        // afterwards.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            // Results posted to the main looper run only here, because Robolectric does not run
            // the looper on its own.
            shadowOf(Looper.getMainLooper()).idle();
            // Gives server and worker threads time to answer between looper passes.
            Thread.sleep(5);
        }
    }

    public interface Condition {
        boolean holds();
    }

    /**
     * A callback that keeps the result it gets.
     */
    public static class Capture<T> implements Callback<T> {
        /**
         * Volatile because the callback may run on another thread while await polls.
         */
        public volatile AlResult<T> result;

        @Override
        public void onResult(AlResult<T> result) {
            this.result = result;
        }

        /**
         * Runs the main looper for up to ten seconds and fails with "no result" if the callback
         * never came.
         */
        public AlResult<T> await() throws InterruptedException {
            idleUntil(new Condition() {
                @Override
                public boolean holds() {
                    return result != null;
                }
            });
            assertNotNull("no result", result);
            return result;
        }
    }
}
