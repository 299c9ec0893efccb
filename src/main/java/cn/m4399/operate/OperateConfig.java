package cn.m4399.operate;

import android.content.pm.ActivityInfo;

/**
 * What the game tells the SDK of itself, set before {@link OperateCenter#init}.
 */
public class OperateConfig {
    private String gameKey = "";
    /**
     * Portrait by default. The value is not checked against the ActivityInfo constants.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private PopWinPosition popWinPosition = PopWinPosition.TOP_LEFT;
    private int popLogoStyle;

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

    /**
     * Only the four portrait constants count. UNSPECIFIED, SENSOR and the landscape ones all read
     * as not portrait.
     */
    public boolean isPortrait() {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
    }

    /**
     * Where the float ball starts.
     */
    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    public OperateConfig setPopWinPosition(PopWinPosition popWinPosition) {
        this.popWinPosition = popWinPosition;
        return this;
    }

    /**
     * The float ball's logo: a drawable of the game, or 0 for the SDK's own.
     */
    public int getPopLogoStyle() {
        return popLogoStyle;
    }

    public OperateConfig setPopLogoStyle(int popLogoStyle) {
        this.popLogoStyle = popLogoStyle;
        return this;
    }

    /**
     * TOP_LEFT unless set.
     */
    public enum PopWinPosition {
        TOP_LEFT, MIDDLE_LEFT, TOP_RIGHT, MIDDLE_RIGHT
    }
}
