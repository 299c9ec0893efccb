package cn.m4399.operate;

import java.util.Arrays;

/**
 * Knows the messages that the player has seen, which need no red dot; their ids are kept in
 * {@link Prefs}, separated by commas.
 */
public class RedDotChecker {
    private static final String KEY_SEEN = "seen_messages";

    public boolean contains(String id) {
        return Arrays.asList(Prefs.getString(KEY_SEEN, "").split(",")).contains(id);
    }
}
