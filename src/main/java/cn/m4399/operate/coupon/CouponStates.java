package cn.m4399.operate.coupon;

import cn.m4399.operate.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The states of the coupon channels that the user-center page syncs, each under "uid-channel",
 * kept in {@link Prefs}.
 */
public class CouponStates {
    private static final String KEY = "coupon_states";
    private final JSONObject states;

    public CouponStates() {
        JSONObject saved;
        try {
            // Unreadable saved text starts again from an empty object instead of failing.
            saved = new JSONObject(Prefs.getString(KEY, "{}"));
        } catch (JSONException e) {
            saved = new JSONObject();
        }
        states = saved;
    }

    /**
     * Changes made to the returned object are kept only once save() runs.
     */
    public JSONObject getStates() {
        return states;
    }

    public void save() {
        Prefs.putString(KEY, states.toString());
    }
}
