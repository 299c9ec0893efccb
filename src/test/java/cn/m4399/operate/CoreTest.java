/*
 * Unit tests for core pieces: init fetching the server config from a stub server, when CachedValue
 * loads and reloads, the ErrorCodes group checks, and EnumTypeAdapter round trips and rejections.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.ServerConfig;
import cn.m4399.operate.stub.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Holds no BLUE, so deserializing that name must fail.
     */
    enum Color { RED, GREEN }

    @Test
    public void initLoadsTheServerConfig() throws Exception {
        PlatformServer server = Platform.start();
        // try/finally stops the server and clears operate.server even when an assertion fails.
        try {
            server.games.add("game-1");
            server.gameBoxPreferred = true;
            // Captured so the wait can end when the provider holds a different config object,
            // compared by identity.
            final ServerConfig before = ActivityProvider.getInstance().getConfig();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            OperateCenter.getInstance().setConfig(new OperateConfig().setGameKey("game-1"));
            OperateCenter.getInstance().init(activity, null);
            Platform.idleUntil(new Platform.Condition() {
                @Override
                public boolean holds() {
                    return ActivityProvider.getInstance().getConfig() != before;
                }
            });

            ServerConfig config = ActivityProvider.getInstance().getConfig();
            // These values come from the flags set on the server and the game key given to the
            // config.
            assertTrue(config.gameBox.preferred);
            assertEquals("game-1", config.game.clientId);
            assertSame(activity, ActivityProvider.getInstance().currentActivity());
        } finally {
            server.stop();
            System.clearProperty("operate.server");
        }
    }

    /**
     * Each load increments the shared counter and returns the count, or null when nullResult is
     * set. maxAge is passed straight to CachedValue.
     */
    private static CachedValue<Integer> counting(final AtomicInteger loads, final boolean nullResult, long maxAge) {
        return new CachedValue<>(new Callable<Integer>() {
            @Override
            public Integer call() {
                int n = loads.incrementAndGet();
                return nullResult ? null : n;
            }
        }, maxAge);
    }

    @Test
    public void cachedValueLoadsOnceWithinItsMaxAgeAndAgainAfterIt() throws Exception {
        AtomicInteger loads = new AtomicInteger();
        // Loaded once and served from the cache on the second get, so the counter stays at 1.
        CachedValue<Integer> kept = counting(loads, false, 60000);
        assertEquals(1, (int) kept.get());
        assertEquals(1, (int) kept.get());
        assertEquals(1, loads.get());

        // The counter is shared, so this value's first load is 2. After the 5 ms sleep outlives
        // the max age of 1, the next get reloads and returns 3.
        CachedValue<Integer> outdated = counting(loads, false, 1);
        outdated.get();
        Thread.sleep(5);
        assertEquals(3, (int) outdated.get());
    }

    @Test
    public void cachedValueReloadsANullResult() {
        AtomicInteger loads = new AtomicInteger();
        CachedValue<Integer> value = counting(loads, true, 60000);
        assertNull(value.get());
        assertNull(value.get());
        assertEquals(2, loads.get());
    }

    @Test
    public void errorCodesGroups() {
        assertTrue(ErrorCodes.isKnownCode("126"));
        assertFalse(ErrorCodes.isKnownCode("404"));
        assertFalse(ErrorCodes.isKnownCode(null));
        assertTrue(ErrorCodes.isGroupOneCode("222"));
        assertTrue(ErrorCodes.isGroupOneCode("160"));
        assertFalse(ErrorCodes.isGroupTwoCode("160"));
        assertTrue(ErrorCodes.isGroupTwoCode("163"));
        assertFalse(ErrorCodes.isGroupOneCode("0"));
    }

    @Test
    public void enumTypeAdapterRoundTripAndUnknownName() {
        EnumTypeAdapter adapter = new EnumTypeAdapter();
        assertTrue(adapter.canHandle(Color.class));
        assertFalse(adapter.canHandle(String.class));
        assertEquals(Color.GREEN, adapter.deserialize(adapter.serialize(Color.GREEN), Color.class));
        try {
            adapter.deserialize("BLUE", Color.class);
            fail("an unknown name is refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
