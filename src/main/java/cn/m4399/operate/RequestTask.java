package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

/**
 * Runs the request of its spec and hands the result to the chain of handlers it creates.
 */
public abstract class RequestTask<DataType> {
    protected final Activity activity;
    protected final RequestSpec<DataType> spec;
    private HandlerChain<DataType> chain;

    protected RequestTask(@NonNull Activity activity, @NonNull RequestSpec<DataType> spec) {
        this.activity = activity;
        this.spec = spec;
    }

    @NonNull
    protected abstract HandlerChain<DataType> createHandlerChain();

    public void execute() {
        chain = createHandlerChain();
        retry();
    }

    /**
     * Runs the same request again, through the same chain.
     */
    protected void retry() {
        spec.execute(new Callback<DataType>() {
            @Override
            public void onResult(AlResult<DataType> result) {
                chain.handle(result);
            }
        });
    }
}
