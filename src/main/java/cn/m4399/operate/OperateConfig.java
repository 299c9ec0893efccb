package cn.m4399.operate;

import android.content.pm.ActivityInfo;

/**
 * What the game tells the SDK of itself, set before {@link OperateCenter#init}.
 */
public class OperateConfig {
    private String gameKey = "";
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    public String getGameKey() {
        return gameKey;
    }

    public OperateConfig setGameKey(String gameKey) {
        this.gameKey = gameKey;
        return this;
    }

    /**
     * One of the {@link ActivityInfo} screen orientations.
     */
    public int getOrientation() {
        return orientation;
    }

    public OperateConfig setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public boolean isPortrait() {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
    }
}
