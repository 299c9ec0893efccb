package cn.m4399.operate.support;

/**
 * The outcome of an operation: a code, whether it succeeded, a message and the data it carries.
 */
public class AlResult<T> {
    /**
     * The code of a request that got no answer from the server.
     */
    public static final int CODE_NETWORK_ERROR = -1;

    /**
     * Shared results without data: code 0 succeeds and code 1 fails, both with an empty message.
     */
    public static final AlResult<Void> OK = new AlResult<>(0, true, "");
    public static final AlResult<Void> BAD = new AlResult<>(1, false, "");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public AlResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    /**
     * The message is looked up while the result is built, so AppConfig must already hold a
     * context.
     */
    public AlResult(int code, boolean success, int messageId, T data) {
        this(code, success, DisplayUtils.getString(messageId), data);
    }

    /**
     * Takes code, success and message of another result, with no data.
     */
    public AlResult(AlResult<?> other) {
        this(other, null);
    }

    /**
     * Passes a result on with data of another type while keeping its code, success and message.
     */
    public AlResult(AlResult<?> other, T data) {
        this(other.code, other.success, other.message, data);
    }

    public int code() {
        return code;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }

    public boolean isNetworkError() {
        return code == CODE_NETWORK_ERROR;
    }
}
