package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.Callback;

/**
 * Sends one request, whose result goes to the callback.
 */
public interface Requester<T> {
    void request(@NonNull Callback<T> callback);
}
