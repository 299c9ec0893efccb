package cn.m4399.operate.account;

import cn.m4399.operate.JsonModel;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONObject;

/**
 * The platform's oauth answer: the user of the session it was asked about, whether that session is
 * still valid or must be synced, and the web login pages.
 */
class OauthModel extends JsonModel {
    UserModel userModel = new UserModel();
    String webMainUrl = "";
    String webBackupUrl = "";
    private boolean valid;
    private boolean sync;

    @Override
    public void parse(JSONObject data) {
        super.parse(data);
        // optBoolean gives false for a missing key, so an answer without these flags counts as
        // invalid and needing no sync.
        valid = data.optBoolean("valid");
        sync = data.optBoolean("sync");
        webMainUrl = data.optString("web_main_url");
        webBackupUrl = data.optString("web_backup_url");

        // Without a "user" object the user model keeps its defaults, and userValid() rests on
        // isValid() of that model.
        JSONObject user = data.optJSONObject("user");
        if (user != null) {
            userModel.uid = user.optString("uid");
            userModel.state = user.optString("state");
            userModel.accessToken = user.optString("access_token");
            userModel.name = user.optString("name");
            userModel.nick = user.optString("nick");
            userModel.avatar = user.optString("avatar");
            userModel.server = user.optString("server");
            userModel.greeting = user.optString("greeting");
            userModel.level = user.optInt("level");
            userModel.idCardState = user.optInt("id_card_state");
            userModel.validateState = user.optInt("validate_state");
            userModel.phoneBound = user.optInt("phone_bound");
        }
    }

    /**
     * The session that was asked about is still logged in.
     */
    boolean userValid() {
        // Both the platform's flag and the user model must say valid.
        return valid && userModel.isValid();
    }

    boolean needSync() {
        return sync;
    }
}
