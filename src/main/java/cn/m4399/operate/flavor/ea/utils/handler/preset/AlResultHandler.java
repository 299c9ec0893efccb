/*
 * Ends a handler chain: handle gives the result to its callback and never calls next. Any handler
 * placed after this one never sees the result.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.support.annotation.NonNull;

import cn.m4399.operate.HandlerChain;
import cn.m4399.operate.ResultHandler;
import cn.m4399.operate.support.AlResult;

/**
 * The last handler: every result that reaches it goes to its callback.
 */
public class AlResultHandler<DataType> implements ResultHandler<DataType> {
    private final HandlerResultCallback<DataType> callback;

    public AlResultHandler(HandlerResultCallback<DataType> callback) {
        this.callback = callback;
    }

    @Override
    public void handle(@NonNull AlResult<DataType> result, @NonNull HandlerChain<DataType> next) {
        callback.onResult(result);
    }
}
