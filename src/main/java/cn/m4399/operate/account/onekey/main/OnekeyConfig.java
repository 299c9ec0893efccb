package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.JsonModel;

import org.json.JSONObject;

/**
 * The platform's one-key login config for this device: whether one-key login is open, and the
 * links of its page.
 */
public class OnekeyConfig extends JsonModel {
    public boolean enabled;
    /**
     * Final, so the Info that fetchInfo hands out stays the same object across parses.
     */
    public final Info info = new Info();

    @Override
    public void parse(JSONObject data) {
        super.parse(data);
        // Missing keys give false and empty links, which OnekeyLogin treats as unavailable.
        enabled = data.optBoolean("enabled");
        info.primaryUrl = data.optString("primary_url");
        info.secondaryUrl = data.optString("secondary_url");
    }

    /**
     * The web login pages that the one-key page links to.
     */
    public static class Info {
        public String primaryUrl = "";
        public String secondaryUrl = "";
    }
}
