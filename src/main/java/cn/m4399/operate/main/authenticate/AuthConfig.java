/*
 * Holds the parsed server response that drives the real-name authentication dialog. The network
 * layer calls isSuccess to accept a response and then parse. parse maps the server status to
 * resultCode, reads the optional config block with its texts and buttons, and then derives
 * resultType from which buttons and links are present. parseButton reads plain buttons and
 * parseComplexButton reads complex ones. A complex button also keeps up to two links, each a type
 * and value pair that a dialog step can open later.
 */
package cn.m4399.operate.main.authenticate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * The config to build the dialog for real-name authentication correctly.
 *
 */
class AuthConfig implements ResponseModel {
    /**
     * Authentication passed
     */
    static final int STATUS_OK = 1;

    /**
     * User's validation state is validating
     */
    static final int STATUS_REVIEW = 2;

    /**
     * Assigned as resultType when the main button carries a second link, overriding the
     * review-status result.
     */
    static final int STATUS_THIRD = 3;

    /**
     * Unknown status
     */
    static final int STATUS_UNKNOWN = 4;

    /**
     * The resultType that parse leaves in place when the response has no config block.
     */
    static final int STATUS_DEFAULT = STATUS_UNKNOWN;

    String title;
    String content;
    String tips;
    /**
     * Filled by mapStatus, so after parse it only ever holds 50, 51 or 54.
     */
    int resultCode;
    /**
     * The result type which is used to build the final api, not from back-end API directly.
     */
    int resultType;

    /**
     * Each button stays null when its JSON key is absent. A null button hides its widget in
     * LogicDialog, and a null skipButton makes that dialog not cancelable.
     */
    Btn skipButton;
    BtnComplex otherLink;
    BtnComplex mainButton;
    Btn closeButton;

    /**
     * Status 1 gives 50 and status 2 gives 54. Any other value gives 51, including 0, which optInt
     * returns when the key is missing.
     */
    private int mapStatus(int status) {
        if (status == STATUS_OK) {
            return 50;
        } else if (status == STATUS_REVIEW) {
            return 54;
        }

        return 51;
    }

    /**
     * Validates json object is a valid real-name config or not .
     *
     */
    @Override
    public boolean isSuccess(int statusCode, JSONObject json) {
        // statusCode 是框架自带的
        return statusCode == HttpURLConnection.HTTP_OK
                // 响应体中 code = 200 且带有 result
                && new JsonChecker()
                .expect(HttpURLConnection.HTTP_OK, "code")
                .field("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject config) {
        resultCode = mapStatus(config.optInt("status"));
        // Set before the config check so that the early return below still leaves a defined type.
        resultType = AuthConfig.STATUS_DEFAULT;

        JSONObject cfg = config.optJSONObject("config");
        // Without a config block the texts and buttons stay null, so AuthManager reports a missing
        // config unless the status was mapped to 50.
        if (cfg == null) {
            return;
        }

        title = cfg.optString("title");
        content = cfg.optString("content");
        tips = cfg.optString("tips");

        skipButton = parseButton(cfg.optJSONObject("btn_skip"));
        otherLink = parseComplexButton(cfg.optJSONObject("other_link"));
        closeButton = parseButton(cfg.optJSONObject("btn_x"));

        JSONArray buttons = cfg.optJSONArray("buttons");
        if (buttons != null) {
            // Only the first entry of buttons is used. An empty array makes optJSONObject return
            // null and leaves mainButton null.
            mainButton = parseComplexButton(buttons.optJSONObject(0));
        }

        /*
         * Resolve result type
         */
        resultType = STATUS_REVIEW;
        // Later checks override earlier ones. For example, status 2 with a close main button and
        // no other_link gives STATUS_OK, and the same with a second url gives STATUS_THIRD. Any
        // other_link forces STATUS_UNKNOWN, and with neither a main button nor another link the
        // type stays STATUS_REVIEW.
        if (mainButton != null) {
            if (resultCode == 54) {
                if (mainButton.isClose()) {
                    resultType = STATUS_OK;
                } else {
                    resultType = STATUS_UNKNOWN;
                }
            }
            if (mainButton.hasSecondLink()) {
                resultType = STATUS_THIRD;
            }
        }
        if (otherLink != null) {
            resultType = STATUS_UNKNOWN;
        }
    }

    /**
     * Returns null for a missing object so callers can test whether the button was sent. A missing
     * name or func becomes an empty string, since optString returns one.
     */
    Btn parseButton(JSONObject json) {
        if (json == null) {
            return null;
        }
        Btn btn = new Btn();
        btn.name = json.optString("name");
        btn.func = json.optString("func");

        return btn;
    }

    BtnComplex parseComplexButton(JSONObject json) {
        if (json == null) {
            return null;
        }
        BtnComplex btn = new BtnComplex();
        btn.name = json.optString("name");
        btn.func = json.optString("func");

        // Only "close" btn dont contain a link.
        if (!"close".equals(btn.func)) {
            // Reads at most the first two url entries into firstLink and secondLink. Further
            // entries are ignored, and fewer entries leave the unused links null.
            JSONArray urls = json.optJSONArray("url");
            if (urls != null) {
                int len = urls.length();
                JSONObject link;
                if (len > 0) {
                    link = urls.optJSONObject(0);
                    btn.firstLink = new Link(link.optString("type"), link.optString("value"));
                }
                if (len > 1) {
                    link = urls.optJSONObject(1);
                    btn.secondLink = new Link(link.optString("type"), link.optString("value"));
                }
            }
        }

        return btn;
    }

    boolean hasSkipButton() {
        return skipButton != null;
    }

    static class BtnComplex extends Btn {
        Link firstLink;
        Link secondLink;
        String type;

        boolean hasSecondLink() {
            return secondLink != null;
        }

        boolean isClose() {
            return TextUtils.equals(func, "close");
        }

        @NonNull
        @Override
        public String toString() {
            return "BtnComplex{" +
                    "name='" + name + '\'' +
                    ", func='" + func + '\'' +
                    ", firstLink=" + firstLink +
                    ", secondLink=" + secondLink +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    static class Btn {
        String name;
        String func;
    }

    /**
     * linkType selects the step in AuthStep.createStep, and linkValue is handed to that step when
     * it starts.
     */
    static class Link {
        String linkType;
        String linkValue;

        public Link(String linkType, String linkValue) {
            this.linkType = linkType;
            this.linkValue = linkValue;
        }
    }
}
