/*
 * Runs a request whose result passes first through a network-error retry handler, which can
 * re-issue the request through the inherited retry(), and then through a handler that forwards the
 * result to the caller's callback.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandler;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerNetworkErrorRetry;
import cn.m4399.operate.flavor.ea.utils.handler.preset.HandlerResultCallback;
import cn.m4399.operate.flavor.ea.utils.handler.preset.RetryCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

public class ErrorRetryTask<DataType> extends RequestTask<DataType> {
    /**
     * Invoked only from the handler that resultHandler builds.
     */
    private final ResultCallback<DataType> callback;

    public ErrorRetryTask(@NonNull Activity activity,
                   @NonNull RequestSpec<DataType> spec,
                   @NonNull ResultCallback<DataType> callback) {
        super(activity, spec);
        this.callback = callback;
    }

    @NonNull
    @Override
    protected HandlerChain<DataType> createHandlerChain() {
        // Sequence of handling result
        return new HandlerChain.Builder<DataType>()
                .add(retryHandler())
                .add(resultHandler())
                .build();
    }

    /**
     * Protected so subclasses can swap the retry step; its RetryCallback runs this task again
     * through retry() from RequestTask.
     */
    @NonNull
    protected ResultHandler<DataType> retryHandler() {
        return new AlResultHandlerNetworkErrorRetry<>(activity, new RetryCallback() {
            @Override
            public void onRetry() {
                retry();
            }
        });
    }

    /**
     * Wraps the stored callback and passes each result through unchanged.
     */
    @NonNull
    protected ResultHandler<DataType> resultHandler() {
        return new AlResultHandler<>(new HandlerResultCallback<DataType>() {
            @Override
            public void onResult(@NonNull AlResult<DataType> result) {
                callback.onResult(result);
            }
        });
    }
}
