/*
 * Route key strings grouped into init, login, pay and operate areas, each written dot-separated
 * from area down to step. Most are used as they stand, but the two third-party pay keys contain a
 * %s slot for the payment channel.
 */
package cn.m4399.operate;

/**
 * The keys of routes.
 */
public class RouteKeys {
    // Init
    public static final String INIT_CONFIG = "init.config";
    public static final String INIT_UPDATE = "init.update";

    // Login
    public static final String LOGIN_WEB_REQUEST_URL = "login.web.request_url";
    public static final String LOGIN_WEB_VALIDATE_MAIN = "login.web.validate_main";
    public static final String LOGIN_WEB_VALIDATE_BACKUP = "login.web.validate_backup";
    public static final String LOGIN_WEB_LOAD_URL = "login.web.load_url";
    public static final String LOGIN_WEB_INTERCEPT_URL = "login.web.intercept_url";
    /**
     * The value is spelled "login.web.calllback" with three l's, so any lookup must use exactly
     * this string.
     */
    public static final String LOGIN_WEB_CALLBACK = "login.web.calllback";
    public static final String LOGIN_AUTH_LAUNCH_APP = "login.auth.launch_app";
    public static final String LOGIN_AUTH_REFRESH_TOKEN = "login.auth.refresh_token";

    // Pay
    public static final String PAY_PRECHECK = "pay.precheck";
    public static final String PAY_ORDER = "pay.order";
    public static final String PAY_THIRD_QQ_LAUNCH_APP = "pay.third.qq.launch_app";
    public static final String PAY_THIRD_WECHAT_REQUEST_SCHEME = "pay.third.wechat.request_scheme";
    public static final String PAY_THIRD_WECHAT_LAUNCH_APP = "pay.third.wechat.launch_app";
    /**
     * Must be formatted before use, e.g. String.format(PAY_THIRD_INVOKE_API, "qq") gives
     * "pay.third.qq.invoke_api".
     */
    public static final String PAY_THIRD_INVOKE_API = "pay.third.%s.invoke_api";
    /**
     * Formatted the same way, e.g. String.format(PAY_THIRD_LOAD_URL, "wechat") gives
     * "pay.third.wechat.load_url".
     */
    public static final String PAY_THIRD_LOAD_URL = "pay.third.%s.load_url";

    // Operate
    public static final String OPERATE_POPWINDOW_CREATE = "operate.popwindow.create";
    public static final String OPERATE_GAMEBOX_LAUNCH_APP = "operate.gamebox.launch_app";
    public static final String OPERATE_ACTION_LAUNCH_APP = "operate.action.launch_app";
    public static final String OPERATE_WEB_LOAD_URL = "operate.web.load_url";
}
