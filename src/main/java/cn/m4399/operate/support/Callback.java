package cn.m4399.operate.support;

/**
 * Receives the result of an asynchronous operation.
 */
public interface Callback<T> {
    /**
     * Called for failures as well as successes; check success() before reading data().
     */
    void onResult(AlResult<T> result);
}
