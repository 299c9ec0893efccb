package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * What a heartbeat answer carries: the token and interval to keep, and what the player is to be
 * shown (each part is null when the answer has none).
 */
public class HeartbeatResult implements ResponseModel {
    public String token = "";
    public int interval;
    /**
     * The answer only informs; a failure code of it shows no failure dialog.
     */
    public boolean textOnly;
    public Popup account;
    public Popup bind;
    public Popup prompt;
    public Popup notice;
    public Popup accountInfo;
    public String detail;
    public String note;
    public PendingAction pending;
    /**
     * Handed on with the popups, and to the pending action once they are done.
     */
    public Map<String, Object> params = new HashMap<>();

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // Success needs the body's code field to be 200. The HTTP status is not looked at.
        return new JsonChecker().expect(HttpURLConnection.HTTP_OK, "code").check(json);
    }

    @Override
    public void parse(JSONObject data) {
        // A missing token reads as "", and a missing interval reads as 0.
        token = data.optString("token");
        interval = data.optInt("interval");
        textOnly = data.optBoolean("text_only");
        // Each popup is null when its object is missing.
        account = Popup.parse(data.optJSONObject("account"));
        bind = Popup.parse(data.optJSONObject("bind"));
        prompt = Popup.parse(data.optJSONObject("prompt"));
        notice = Popup.parse(data.optJSONObject("notice"));
        accountInfo = Popup.parse(data.optJSONObject("account_info"));
        // The null fallback keeps a missing detail or note null, unlike token, which becomes "".
        detail = data.optString("detail", null);
        note = data.optString("note", null);
        pending = PendingAction.parse(data.optJSONObject("pending"));
        // Values are kept as their JSON types. The map is never cleared, so parsing again into the
        // same object merges keys.
        JSONObject object = data.optJSONObject("params");
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, object.opt(key));
            }
        }
    }

    /**
     * A popup for the player; a forced one cannot wait for what is pending.
     */
    public static class Popup {
        public String title = "";
        public String message = "";
        public boolean force;

        /**
         * Null when the answer carries no such object. Missing fields fall back to "" and false.
         */
        static Popup parse(JSONObject json) {
            if (json == null) {
                return null;
            }
            Popup popup = new Popup();
            popup.title = json.optString("title");
            popup.message = json.optString("message");
            popup.force = json.optBoolean("force");
            return popup;
        }
    }
}
