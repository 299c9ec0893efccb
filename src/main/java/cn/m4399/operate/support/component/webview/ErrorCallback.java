package cn.m4399.operate.support.component.webview;

/**
 * Told when a page fails to load, shows an error title or does not finish in time.
 */
public interface ErrorCallback {
    /**
     * Gets the address of the page concerned and a description of the failure.
     */
    void onError(String url, String error);
}
