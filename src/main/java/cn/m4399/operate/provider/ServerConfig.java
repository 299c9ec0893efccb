package cn.m4399.operate.provider;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.network.ResponseModel;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The config that the platform gives the game at init. Until it is loaded, every part holds its
 * defaults.
 */
public class ServerConfig implements ResponseModel {
    /**
     * Final and filled in place by parse, so a part taken before parse sees the loaded values.
     */
    public final GameBox gameBox = new GameBox();
    public final Account account = new Account();
    public final Game game = new Game();
    public final Box box = new Box();
    public final BallConfig ballConfig = new BallConfig();
    public final CouponConfig couponConfig = new CouponConfig();
    public final ActivationConfig activation = new ActivationConfig();
    public final Heartbeat heartbeat = new Heartbeat();
    public final FailurePolicy failurePolicy = new FailurePolicy();

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // The HTTP status must be 200, and the body must pass the check on its code and result
        // field.
        return status == HttpURLConnection.HTTP_OK
                && new JsonChecker().expect(HttpURLConnection.HTTP_OK, "code").field("result").check(json);
    }

    @Override
    public void parse(JSONObject data) {
        // A missing part reads as an empty object, so its fields take the opt defaults: false, ""
        // or 0.
        JSONObject o = part(data, "game_box");
        gameBox.forced = o.optBoolean("forced");
        gameBox.preferred = o.optBoolean("preferred");

        account.switchRestricted = part(data, "account").optBoolean("switch_restricted");

        o = part(data, "game");
        game.clientId = o.optString("client_id");
        game.team = o.optString("team");

        o = part(data, "box");
        box.boxId = o.optString("box_id");
        box.forumId = o.optString("forum_id");
        box.circleId = o.optString("circle_id");

        o = part(data, "ball");
        ballConfig.enabled = o.optBoolean("enabled");
        ballConfig.userCenterUrl = o.optString("user_center_url");

        couponConfig.url = part(data, "coupon").optString("url");

        o = part(data, "activation");
        activation.extraCheckEnabled = o.optBoolean("extra_check_enabled");
        activation.message = o.optString("message");
        activation.buttonText = o.optString("button_text");
        activation.url = o.optString("url");

        o = part(data, "heartbeat");
        // Only the interval keeps its default when missing; the other fields turn to false or "".
        heartbeat.interval = o.optInt("interval", heartbeat.interval);
        heartbeat.ptid = o.optString("ptid");
        heartbeat.signRequired = o.optBoolean("sign_required");
        heartbeat.signKey = o.optString("sign_key");

        o = part(data, "failure_policy");
        failurePolicy.enabled = o.optBoolean("enabled");
        // 0 when missing.
        failurePolicy.maxRetries = o.optInt("max_retries");
        failurePolicy.header = o.optString("header");
        failurePolicy.message = o.optString("message");
        JSONArray buttons = o.optJSONArray("buttons");
        // Without a buttons array the previous array stays, null until a config has one.
        if (buttons != null) {
            failurePolicy.buttons = new FailurePolicy.Button[buttons.length()];
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject button = buttons.optJSONObject(i);
                failurePolicy.buttons[i] = new FailurePolicy.Button(button.optString("text"), button.optString("action"));
            }
        }
    }

    private static JSONObject part(JSONObject data, String name) {
        JSONObject part = data.optJSONObject(name);
        return part == null ? new JSONObject() : part;
    }

    /**
     * Whether the login must, or should, go through the game box app.
     */
    public static class GameBox {
        public boolean forced;
        public boolean preferred;
    }

    public static class Account {
        /**
         * Switching accounts in the user center needs the game box app.
         */
        public boolean switchRestricted;
    }

    public static class Game {
        /**
         * Empty, not null, until loaded, as are the other strings.
         */
        public String clientId = "";
        public String team = "";
    }

    /**
     * The game's places in the game box app.
     */
    public static class Box {
        public String boxId = "";
        public String forumId = "";
        public String circleId = "";
    }

    /**
     * The float ball, and the user-center page it opens.
     */
    public static class BallConfig {
        public boolean enabled;
        public String userCenterUrl = "";
    }

    public static class CouponConfig {
        public String url = "";
    }

    /**
     * The activation check's confirm dialog, and the page that its button opens.
     */
    public static class ActivationConfig {
        public boolean extraCheckEnabled;
        public String message = "";
        public String buttonText = "";
        public String url = "";
    }

    /**
     * The anti-addiction heartbeat: seconds between beats, and how its answers are signed.
     */
    public static class Heartbeat {
        /**
         * Seconds; used when the config gives no interval.
         */
        public int interval = 60;
        public String ptid = "";
        public boolean signRequired;
        public String signKey = "";
    }

    /**
     * What the player is shown when heartbeats keep failing; each button's action is "retry",
     * "kill_process" or "exit_popup".
     */
    public static class FailurePolicy {
        public boolean enabled;
        public int maxRetries;
        public String header = "";
        public String message = "";
        /**
         * null until a config with buttons is parsed.
         */
        public Button[] buttons;

        public static class Button {
            public final String text;
            public final String action;

            Button(String text, String action) {
                this.text = text;
                this.action = action;
            }
        }
    }
}
