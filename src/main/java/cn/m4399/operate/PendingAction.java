package cn.m4399.operate;

import org.json.JSONObject;

/**
 * What the platform holds back until the player is done with a heartbeat's popup: a message that
 * is shown then.
 */
public class PendingAction {
    public String title = "";
    public String message = "";

    static PendingAction parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        PendingAction action = new PendingAction();
        action.title = json.optString("title");
        action.message = json.optString("message");
        return action;
    }
}
