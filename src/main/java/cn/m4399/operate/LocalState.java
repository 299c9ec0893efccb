package cn.m4399.operate;

import java.util.Arrays;

/**
 * What the float ball keeps on the device, in {@link Prefs}: the messages whose complaint page the
 * player opened, which need no red dot or prompt again (their ids separated by commas); whether one
 * of them waits for the player to open the user center from the ball; and whether the close hint
 * was shown.
 */
public class LocalState {
    private static final String KEY_SEEN = "seen_messages";
    private static final String KEY_PENDING = "message_pending";
    private static final String KEY_CLOSE_HINT = "close_hint_shown";

    public boolean isMessageSeen(String id) {
        // Ids are matched whole, so "1" does not match "12". The list keeps an empty first entry
        // from the leading comma.
        return Arrays.asList(Prefs.getString(KEY_SEEN, "").split(",")).contains(id);
    }

    public void recordComplaint(String id) {
        // Each id is appended after a comma: "" then "7" gives ",7", then "9" gives ",7,9".
        // Repeats are appended again.
        Prefs.putString(KEY_SEEN, Prefs.getString(KEY_SEEN, "") + "," + id);
        Prefs.putBoolean(KEY_PENDING, true);
    }

    /**
     * The player has seen the user center, so no recorded message waits any more.
     */
    public void markAsShown() {
        Prefs.putBoolean(KEY_PENDING, false);
    }

    public boolean hasPendingMessage() {
        return Prefs.getBoolean(KEY_PENDING, false);
    }

    /**
     * A notice's "time" is when it ends, in seconds since the epoch.
     */
    public boolean isNoticeExpired(String time) {
        // Seconds are scaled to milliseconds, e.g. "100" is 100000 ms. A non-numeric time throws
        // NumberFormatException.
        return Long.parseLong(time) * 1000 < System.currentTimeMillis();
    }

    /**
     * True the first time only.
     */
    public boolean shouldShowCloseHint() {
        // Read before the flag is set, so only the first call sees false.
        boolean first = !Prefs.getBoolean(KEY_CLOSE_HINT, false);
        Prefs.putBoolean(KEY_CLOSE_HINT, true);
        return first;
    }
}
