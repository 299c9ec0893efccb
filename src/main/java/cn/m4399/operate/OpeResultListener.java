package cn.m4399.operate;

import android.support.annotation.Nullable;

/**
 * Receives the code and message with which an operation ended.
 */
public interface OpeResultListener {
    /**
     * The message may be null; the code alone tells the outcome.
     */
    void onResult(int code, @Nullable String message);
}
