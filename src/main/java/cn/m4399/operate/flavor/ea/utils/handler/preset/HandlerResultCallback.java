/*
 * Receives the result that reaches the end of a handler chain.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

public interface HandlerResultCallback<DataType> {
    void onResult(@NonNull AlResult<DataType> result);
}
