package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.support.AppConfig;

/**
 * Opens a game's page in the game center app through its router action.
 */
public class GameCenterRouter {
    private static final String ACTION_ROUTER = "com.m4399.gamecenter.action.ROUTER";
    /**
     * Stays 0 unless gameId is set before open.
     */
    private int gameId;

    /**
     * Whether an app on the device answers the action.
     */
    public static boolean isActionAvailable(String action) {
        // An empty list means no app answers. open would then throw ActivityNotFoundException, so
        // callers check first.
        return !AppConfig.getContext().getPackageManager().queryIntentActivities(new Intent(action), 0).isEmpty();
    }

    public GameCenterRouter gameId(int gameId) {
        this.gameId = gameId;
        return this;
    }

    public void open(Activity activity) {
        activity.startActivity(new Intent(ACTION_ROUTER).putExtra("gameId", gameId));
    }
}
