package cn.m4399.operate.heartbeat.anti;

import cn.m4399.operate.Prefs;

/**
 * The play time, in seconds, that is still to be reported for each user; it outlives the process.
 */
final class HeartbeatStore {
    /**
     * One key per user: uid 42 is kept under "heartbeat_duration_42".
     */
    private static final String KEY = "heartbeat_duration_";

    private HeartbeatStore() {
    }

    static void save(String uid, int duration) {
        Prefs.putString(KEY + uid, String.valueOf(duration));
    }

    static int load(String uid) {
        // 0 when nothing is kept; the value is stored as text and parsed back.
        return Integer.parseInt(Prefs.getString(KEY + uid, "0"));
    }
}
