/*
 * Collects the fields of a failure report through chained setters and posts them as request
 * params. send logs them first, adds the device id and ignores the answer. Calling a setter twice
 * replaces the earlier value of its key.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.HttpResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A report of a failure, tagged with the route it happened on (see {@link RouteKeys}), sent to the
 * platform; its answer is ignored.
 */
public class ErrorReport {
    private static final String REPORT_URL = "https://m.gameapi.example/openapiv2/error-report.html";
    /**
     * Insertion order is kept, so the log and the params list fields in the order the setters were
     * called.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();

    public ErrorReport tag(String tag) {
        fields.put("tag", tag);
        return this;
    }

    public ErrorReport code(int code) {
        fields.put("code", String.valueOf(code));
        return this;
    }

    public ErrorReport message(String message) {
        fields.put("message", message);
        return this;
    }

    public ErrorReport error(Throwable error) {
        // String.valueOf turns a null error into the text "null" instead of failing.
        fields.put("error", String.valueOf(error));
        return this;
    }

    public ErrorReport url(String url) {
        fields.put("url", url);
        return this;
    }

    public ErrorReport params(Map<String, String> params) {
        // Stores the map's string form, such as {a=1, b=2}, under the one key "params".
        fields.put("params", params.toString());
        return this;
    }

    public void send() {
        // The warning is logged before the device id is added, so that id goes only into the
        // posted request.
        Logger.warn("error report: %s", fields);
        fields.put("device", ActivityProvider.getInstance().deviceId());
        HttpRequest.create().url(REPORT_URL).params(fields).send(new Callback<HttpResponse>() {
            @Override
            public void onResult(AlResult<HttpResponse> result) {
            }
        });
    }
}
