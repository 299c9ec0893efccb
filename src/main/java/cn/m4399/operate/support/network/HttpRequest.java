/*
 * Runs HTTP requests on a shared thread pool and posts each result to the main looper. Callers
 * chain url and params, then call execute to parse a JSON body into a ResponseModel, or send to
 * get the raw HttpResponse. Both methods give run a Handling. run calls perform and turns
 * IOExceptions and JSON errors into failed AlResults. perform posts a UTF-8 form when any
 * parameter is set and reads the body from the error stream for statuses of 400 and up.
 */
package cn.m4399.operate.support.network;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the platform. It runs on a background thread and delivers its result on the main
 * looper. Parameters are posted as a form; a request without any is a GET.
 * <p>
 * The system property {@code operate.server} (such as {@code http://127.0.0.1:8399}) replaces the
 * scheme and host of every request, which keeps its path and query.
 */
public class HttpRequest {
    /**
     * A cached pool reuses idle threads and adds new ones as needed, so concurrent requests do not
     * queue behind each other.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Applied separately to connecting and to reading.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final boolean probe;
    /**
     * A LinkedHashMap keeps the form fields in the order they were added. A repeated key replaces
     * its value but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    /**
     * Must be set before execute or send.
     */
    private String url;

    private HttpRequest(boolean probe) {
        this.probe = probe;
    }

    public static HttpRequest create() {
        return new HttpRequest(false);
    }

    /**
     * A request that only checks that a page answers: its result succeeds on a 2xx status and
     * carries no data.
     */
    public static HttpRequest newProbe() {
        return new HttpRequest(true);
    }

    public HttpRequest url(String url) {
        this.url = url;
        return this;
    }

    /**
     * A null value is sent as an empty field, not left out.
     */
    public HttpRequest param(String key, String value) {
        params.put(key, value);
        return this;
    }

    public HttpRequest params(Map<String, String> params) {
        this.params.putAll(params);
        return this;
    }

    /**
     * Parses the body into a new {@code type}, whose {@link ResponseModel#isSuccess} decides the
     * success; the result's code and message are the body's "code" and "message".
     */
    public <M extends ResponseModel> void execute(final Class<M> type, final Callback<M> callback) {
        run(new Handling<M>() {
            @Override
            public AlResult<M> handle(HttpResponse response) throws JSONException, ReflectiveOperationException {
                // A probe never parses the body, so a non-JSON page with a 2xx status still
                // succeeds. Its code is the HTTP status.
                if (probe) {
                    return new AlResult<>(response.status, response.isOk(), "");
                }

                // A body that is not a JSON object throws JSONException, which run turns into a
                // failure carrying the HTTP status.
                JSONObject json = new JSONObject(response.body());
                // The model type needs a no-argument constructor. It may be private, because it is
                // made accessible first.
                Constructor<M> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                M model = constructor.newInstance();
                // Success is decided from the status and the whole body before parse runs.
                boolean success = model.isSuccess(response.status, json);
                JSONObject result = json.optJSONObject("result");
                // parse never receives null. A missing "result", or one that is not an object,
                // becomes an empty object.
                model.parse(result == null ? new JSONObject() : result);
                // When the body has no "code", the code falls back to the HTTP status. For
                // example, {"message":"x"} with 200 gives code 200 and message "x". A missing
                // message gives "".
                return new AlResult<>(json.optInt("code", response.status), success, json.optString("message"), model);
            }
        }, callback);
    }

    /**
     * Hands back the raw response; the result's code is the HTTP status.
     */
    public void send(Callback<HttpResponse> callback) {
        run(new Handling<HttpResponse>() {
            @Override
            public AlResult<HttpResponse> handle(HttpResponse response) {
                // Succeeds only on a 2xx status. The response is handed back either way.
                return new AlResult<>(response.status, response.isOk(), "", response);
            }
        }, callback);
    }

    private <T> void run(final Handling<T> handling, final Callback<T> callback) {
        // The handler is bound to the main looper, so the callback runs on the main thread
        // whichever thread called execute or send.
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                AlResult<T> result;
                HttpResponse response = null;
                try {
                    response = perform();
                    result = handling.handle(response);
                } catch (IOException e) {
                    Logger.warn("request failed: %s, %s", url, e);
                    result = new AlResult<>(AlResult.CODE_NETWORK_ERROR, false,
                            DisplayUtils.getString("m4399_network_error_normal"));
                } catch (JSONException e) {
                    // Not a JSON body, such as an error page.
                    result = new AlResult<>(response.status, false, DisplayUtils.getString("m4399_network_error_normal"));
                } catch (ReflectiveOperationException e) {
                    // Reflection failures, such as a model type without a no-argument constructor,
                    // are not turned into a result but rethrown unchecked on the pool thread.
                    throw new IllegalStateException(e);
                }

                // A final copy is needed because the anonymous Runnable captures it.
                final AlResult<T> delivered = result;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(delivered);
                    }
                });
            }
        });
    }

    private HttpResponse perform() throws IOException {
        // target may swap the scheme and host before the connection is opened.
        HttpURLConnection connection = (HttpURLConnection) new URL(target(url)).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // With no parameters, the connection keeps its default method, GET.
            if (!params.isEmpty()) {
                byte[] form = form().getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(form);
                // Closing the stream finishes writing the form body before the response is read.
                out.close();
            }

            int status = connection.getResponseCode();
            // HttpURLConnection throws on getInputStream for such statuses, so the error stream is
            // read instead. It can be null, which leaves the body empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream. It returns 0 only for an empty buffer,
                // so testing > 0 ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new HttpResponse(status, body.toString("UTF-8"));
        } finally {
            // Runs even when reading fails, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * URLEncoder turns a space into '+'. For example, {a:"1 2", b:null} gives "a=1+2&b=".
     */
    private String form() throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        return form.toString();
    }

    static String target(String url) {
        String server = System.getProperty("operate.server");
        if (server == null || server.isEmpty()) {
            return url;
        }

        URI uri = URI.create(url);
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        // Trailing slashes are stripped so the path's leading slash is not doubled.
        return server.replaceAll("/+$", "") + uri.getRawPath() + query;
    }

    /**
     * Turns a response into a result. run maps the checked exceptions it declares.
     */
    private interface Handling<T> {
        AlResult<T> handle(HttpResponse response) throws JSONException, ReflectiveOperationException;
    }
}
