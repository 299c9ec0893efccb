package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

/**
 * One step of a {@link HandlerChain}: it handles a result, or hands it on to the handlers after it.
 */
public interface ResultHandler<DataType> {
    void handle(@NonNull AlResult<DataType> result, @NonNull HandlerChain<DataType> next);
}
