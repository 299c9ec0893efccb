package cn.m4399.operate.provider;

import android.text.TextUtils;

import cn.m4399.operate.User;

/**
 * The logged-in user as the platform describes it; an empty model stands for no user.
 */
public class UserModel {
    /**
     * Fields start as empty strings rather than null, so an unset model reads as no user without
     * null checks.
     */
    public String uid = "";
    public String state = "";
    public String accessToken = "";
    public String name = "";
    public String nick = "";
    public String avatar = "";
    public String server = "";
    public String greeting = "";
    public int level;
    public int idCardState;
    public int validateState;
    public int phoneBound;

    /**
     * A user with a uid and a session state.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    /**
     * The user as the game sees it.
     */
    public User toUser() {
        // Only uid, name, nick and state reach the game; the access token and the other fields
        // stay here.
        return new User(uid, name, nick, state);
    }
}
