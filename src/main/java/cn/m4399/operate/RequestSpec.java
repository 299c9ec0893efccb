package cn.m4399.operate;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a {@link RequestTask} requests: the URL, its parameters, and the model that the answer is
 * parsed into.
 */
public abstract class RequestSpec<DataType> {
    protected final String url;
    protected final Map<String, String> params = new LinkedHashMap<>();

    private RequestSpec(String url) {
        this.url = url;
    }

    public static <M extends ResponseModel> RequestSpec<M> of(String url, final Class<M> model) {
        return new RequestSpec<M>(url) {
            @Override
            void execute(Callback<M> callback) {
                HttpRequest.create().url(this.url).params(params).execute(model, callback);
            }
        };
    }

    /**
     * A spec whose request the requester sends itself.
     */
    static <T> RequestSpec<T> of(final Requester<T> requester) {
        return new RequestSpec<T>(null) {
            @Override
            void execute(Callback<T> callback) {
                requester.request(callback);
            }
        };
    }

    public RequestSpec<DataType> param(String key, String value) {
        params.put(key, value);
        return this;
    }

    abstract void execute(Callback<DataType> callback);
}
