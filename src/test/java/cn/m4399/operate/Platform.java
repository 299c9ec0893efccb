package cn.m4399.operate;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.m4399.operate.stub.PlatformServer;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.Callback;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * Test helper: starts the stand-in platform on a free loopback port, points the SDK at it, and
 * waits for asynchronous results while running the main looper.
 */
public final class Platform {
    private Platform() {
    }

    public static PlatformServer start() throws IOException {
        AppConfig.getInstance().init(RuntimeEnvironment.getApplication());
        PlatformServer server = new PlatformServer(0);
        server.start();
        System.setProperty("operate.server", server.url());
        return server;
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    public static void idleUntil(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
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
        public volatile AlResult<T> result;

        @Override
        public void onResult(AlResult<T> result) {
            this.result = result;
        }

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
