package cn.m4399.operate;

import java.util.concurrent.Callable;

import cn.m4399.operate.support.Logger;

/**
 * Cache value from function, make it outdated automatically by maxAgeMillis.
 *
 * @param <T> Type of the value to create and cache.
 */
public class CachedValue<T> {
    private final Callable<T> loader;
    private final long maxAgeMillis;

    private long loadedAt;
    private T value;

    public CachedValue(Callable<T> loader, long maxAgeMillis) {
        this.loader = loader;
        this.maxAgeMillis = maxAgeMillis;
    }

    public T get() {
        // loadedAt starts at 0, so the first get() always loads.
        boolean dataOutdated = System.currentTimeMillis() - loadedAt >= maxAgeMillis;

        // A null result counts as missing, so a loader that returns null is called on every get().
        if (value == null || dataOutdated) {
            Logger.debug("##: data outdated: %s", dataOutdated);
            try {
                value = loader.call();
                loadedAt = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return value;
    }
}
