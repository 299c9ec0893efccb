/*
 * Told when the player picks retry after a network error.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

public interface RetryCallback {
    void onRetry();
}
