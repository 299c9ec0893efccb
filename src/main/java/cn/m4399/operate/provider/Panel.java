package cn.m4399.operate.provider;

/**
 * The float ball's side of the user-center panel: the user-center dialog tells it when the player
 * touches the page outside the panel, and when the dialog has closed.
 */
public interface Panel {
    /**
     * Called by the user-center dialog when a touch lands outside the panel.
     */
    void onTouchOutside();

    /**
     * Called once the user-center dialog has closed.
     */
    void onDialogDismissed();
}
