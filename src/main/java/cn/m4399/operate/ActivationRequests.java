/*
 * Builds the two request tasks of the activation check, both over a RequestSpec made from the
 * caller's requester. The check request is an ErrorRetryTask whose ResultCallback passes each
 * result on to the caller's Callback. The report request is a plain RequestTask whose handler
 * chain holds one AlResultHandler that does the same.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandler;
import cn.m4399.operate.flavor.ea.utils.handler.preset.HandlerResultCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResultCallback;

/**
 * The requests of the activation check. The game waits on the check, so a network error offers a
 * retry; the report is sent once.
 */
final class ActivationRequests {
    private ActivationRequests() {
    }

    static <T> RequestTask<T> newCheckRequest(Activity activity, Requester<T> requester, final Callback<T> callback) {
        return new ErrorRetryTask<>(activity, RequestSpec.of(requester), new ResultCallback<T>() {
            @Override
            public void onResult(AlResult<T> result) {
                callback.onResult(result);
            }
        });
    }

    static <T> RequestTask<T> newReportRequest(Activity activity, Requester<T> requester, final Callback<T> callback) {
        return new RequestTask<T>(activity, RequestSpec.of(requester)) {
            @NonNull
            @Override
            protected HandlerChain<T> createHandlerChain() {
                // The chain holds this one handler, so its next chain starts past the end and
                // handles nothing; the result ends at the caller's callback.
                return new HandlerChain.Builder<T>().add(new AlResultHandler<>(new HandlerResultCallback<T>() {
                    @Override
                    public void onResult(@NonNull AlResult<T> result) {
                        callback.onResult(result);
                    }
                })).build();
            }
        };
    }
}
