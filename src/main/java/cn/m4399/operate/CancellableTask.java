package cn.m4399.operate;

/**
 * A task that runs until it finishes, or until it is cancelled.
 */
public interface CancellableTask {
    void start();

    /**
     * Stops a started task before it finishes.
     */
    void cancel();
}
