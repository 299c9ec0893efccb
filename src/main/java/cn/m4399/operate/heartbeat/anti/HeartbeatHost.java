package cn.m4399.operate.heartbeat.anti;

import cn.m4399.operate.HeartbeatResult;
import cn.m4399.operate.PendingAction;

import java.util.Map;

/**
 * What keeps the heartbeat going for {@link HeartbeatManager}, and shows the player what its
 * answers carry.
 */
interface HeartbeatHost {
    /**
     * The play time, in seconds, since the last answered heartbeat.
     */
    int getDuration();

    /**
     * Each popup comes with params, which go back once the player is done with it.
     */
    void applyAccount(HeartbeatResult.Popup account, Map<String, Object> params);

    void applyBind(HeartbeatResult.Popup bind, Map<String, Object> params);

    void applyPrompt(HeartbeatResult.Popup prompt, Map<String, Object> params);

    void applyNotice(HeartbeatResult.Popup notice, Map<String, Object> params);

    void applyPending(PendingAction pending, Map<String, Object> params);

    /**
     * detail and note add to the popup's message.
     */
    void applyAccountInfo(HeartbeatResult.Popup accountInfo, Map<String, Object> params, String detail, String note);

    /**
     * Takes down what applyPending showed, if anything.
     */
    void clearPending();

    /**
     * The next heartbeat comes after the interval.
     */
    void refresh();

    /**
     * The next heartbeat comes soon.
     */
    void scheduleRetry();

    /**
     * Takes down the notice, which only stays while the answers carry it.
     */
    void stop();
}
