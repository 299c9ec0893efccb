/*
 * Sizes and positions overlay panels, both dialogs and activities, and connects their close
 * controls to a pair of per-game broadcasts. getWindowMetric is the shared geometry source. It
 * caches the current activity's visible width and the screen height in static fields, then splits
 * that width into a left strip, a right strip and the middle remainder, so every layout method
 * takes its sizes from the same numbers. The cache is re-measured only when it is empty, when
 * isOrientationChanged last reported a change, or after setForceRefresh(true), so callers run
 * those first after a rotation. Every close control here calls sendCloseAllBroadcasts, and
 * registerCloseReceiver turns one of those broadcasts into a dismiss or finish. The remaining
 * methods adapt a landscape window to a display cutout and the navigation bar.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.support.ActivityStateUtils;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.NotchUtils;

public class DialogWindowHelper {
    /**
     * The game key is appended to each action, so only filters built in this class from the same
     * key match these broadcasts. These initialisers run at class load, so OperateCenter must
     * already have its config by then.
     */
    private static final String closeUserCenterAction = "new.handler.close.user.center" + OperateCenter.getInstance().getConfig().getGameKey();
    private static final String closeViceAction = "new.handler.close.vice" + OperateCenter.getInstance().getConfig().getGameKey();

    /**
     * Only cachedOrientation starts at -1, so the first isOrientationChanged call reports a change
     * unless the config's orientation is itself -1. The two sizes are in pixels and stay 0 until
     * getWindowMetric first measures.
     */
    private static int cachedWidth, cachedHeight, cachedOrientation = -1;
    /**
     * Re-measure triggers for getWindowMetric: orientationChanged holds the last
     * isOrientationChanged result, and forceRefresh is set through setForceRefresh.
     */
    private static boolean orientationChanged, forceRefresh;

    /**
     * Gives the main and placeholder containers the same box: a full-height strip in landscape, or
     * a full-width band in portrait. It then makes a quick tap on either parent area close
     * everything, and sizes both close buttons for the orientation.
     */
    public static void adjustDialogLayout(final Dialog dialog) {
        View container = dialog.findViewById(DisplayUtils.resourceId("m4399_ope_id_container"));
        View closeBtn = dialog.findViewById(DisplayUtils.resourceId("m4399_ope_id_iv_close"));
        View placeholderContainer = dialog.findViewById(DisplayUtils.resourceId("m4399_ope_id_placeholder_container"));
        View placeholderCloseBtn = dialog.findViewById(DisplayUtils.resourceId("m4399_ope_id_iv_placeholder_close"));

        final boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();

        final Window window = dialog.getWindow();

        // Without both containers nothing is changed, including the touch listeners further down.
        if (container == null || placeholderContainer == null) {
            return;
        }

        // The cast requires the container's parent to be a RelativeLayout; any other LayoutParams
        // type throws ClassCastException here.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        if (params == null) {
            return;
        }
        // Landscape width is the left strip plus 16dp, portrait height is the panel height plus
        // 20dp.
        params.width = portrait ? ViewGroup.LayoutParams.MATCH_PARENT : getWindowMetric(window, "left") + DisplayUtils.dp(16f);
        params.height = portrait ? getWindowMetric(window, "height") + DisplayUtils.dp(20f) : ViewGroup.LayoutParams.MATCH_PARENT;
        container.setLayoutParams(params);

        RelativeLayout.LayoutParams placeholderParams = (RelativeLayout.LayoutParams) placeholderContainer.getLayoutParams();
        // Returning here leaves the main container already resized, but the placeholder and every
        // listener untouched.
        if (placeholderParams == null) {
            return;
        }
        placeholderParams.width = portrait ? ViewGroup.LayoutParams.MATCH_PARENT : getWindowMetric(window, "left") + DisplayUtils.dp(16f);
        placeholderParams.height = portrait ? getWindowMetric(window, "height") + DisplayUtils.dp(20f) : ViewGroup.LayoutParams.MATCH_PARENT;
        placeholderContainer.setLayoutParams(placeholderParams);

        // The listener only observes the gesture and times it; a tap on the parent area sends both
        // close broadcasts.
        dialog.findViewById(DisplayUtils.resourceId("m4399_ope_id_parent")).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // touchDownTime is one static field shared by both parent listeners, so
                        // the latest down on either view is the one an up is timed against.
                        touchDownTime = System.currentTimeMillis();
                        break;

                    case MotionEvent.ACTION_UP:
                        // Example: a down at 1000 ms and an up at 1150 ms give 150 < 200, so both
                        // broadcasts go out; an up at 1250 ms counts as a press and does nothing.
                        if (System.currentTimeMillis() - touchDownTime < 200) {
                            sendCloseAllBroadcasts(dialog.getOwnerActivity());
                        }

                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own touch and click
                // handling still run.
                return false;
            }
        });
        // Same quick-tap rule for the placeholder parent, sharing touchDownTime with the listener
        // above.
        dialog.findViewById(DisplayUtils.resourceId("m4399_ope_id_placeholder_parent")).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownTime = System.currentTimeMillis();
                        break;

                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - touchDownTime < 200) {
                            sendCloseAllBroadcasts(dialog.getOwnerActivity());
                        }

                    default:
                        break;
                }
                return false;
            }
        });

        // The portrait close button is 64 by 20 dp and the landscape one is 16 by 48 dp. The
        // placeholder button's LayoutParams object is applied to both buttons, so the two end up
        // holding the same object.
        ViewGroup.LayoutParams placeholderCloseParams = placeholderCloseBtn.getLayoutParams();
        placeholderCloseParams.width = DisplayUtils.dp(portrait ? 64f : 16f);
        placeholderCloseParams.height = DisplayUtils.dp(portrait ? 20f : 48f);
        closeBtn.setLayoutParams(placeholderCloseParams);
        placeholderCloseBtn.setLayoutParams(placeholderCloseParams);
    }

    /**
     * Epoch milliseconds of the latest ACTION_DOWN seen by either parent listener.
     */
    private static long touchDownTime;

    @SuppressLint("RtlHardcoded")
    public static void setupDialogWindow(final Dialog dialog, boolean halfDp, boolean showCloseBtn) {
        // Does nothing for a null dialog, or for one whose owner activity ActivityStateUtils
        // reports as inactive.
        if (dialog == null || !ActivityStateUtils.isActive(dialog.getOwnerActivity())) {
            return;
        }

        final Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // setFlags(flag, flag) sets just that bit. NOT_TOUCH_MODAL passes touches outside the
        // dialog to the windows behind it, and WATCH_OUTSIDE_TOUCH still reports them to the
        // dialog as ACTION_OUTSIDE.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        );
        window.setFlags(
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        );

        final boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();

        // 根据缺口距离向右偏移，适配刘海屏
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = portrait ? Gravity.BOTTOM : Gravity.LEFT;
        // x starts at the left metric, which is 0 in portrait. It adds the cutout width only in
        // landscape, at ROTATION_90, on API 28 and up. With a cached width of 2000 px the base is
        // 2000*11/32 = 687.
        params.x = getWindowMetric(dialog.getWindow(), "left") +
                ((getRotation() == Surface.ROTATION_90 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !portrait)
                        ? NotchUtils.notchWidth(dialog.getOwnerActivity()) : 0);
        // The landscape width is viceWidth, the cached width minus both side strips.
        params.width = portrait ? ViewGroup.LayoutParams.MATCH_PARENT : (getWindowMetric(dialog.getWindow(), "viceWidth")
                + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !halfDp) ? DisplayUtils.dp(0.5f) : 0));
        // Uses the same height metric plus 20dp as the containers in adjustDialogLayout, so the
        // window and its content band agree.
        params.height = portrait ? getWindowMetric(dialog.getWindow(), "height") + DisplayUtils.dp(20f) : ViewGroup.LayoutParams.MATCH_PARENT;
        // Edits to the attributes object only reach the window through this call.
        window.setAttributes(params);

        View closeBtn = dialog.findViewById(DisplayUtils.resourceId("m4399_ope_id_iv_close"));
        View placeholderCloseBtn = dialog.findViewById(DisplayUtils.resourceId("m4399_ope_id_iv_placeholder_close"));

        // Same button sizing as adjustDialogLayout; the layout must contain both close buttons,
        // since the lookups are used unchecked.
        ViewGroup.LayoutParams placeholderCloseParams = placeholderCloseBtn.getLayoutParams();
        placeholderCloseParams.width = DisplayUtils.dp(portrait ? 64f : 16f);
        placeholderCloseParams.height = DisplayUtils.dp(portrait ? 20f : 48f);
        closeBtn.setLayoutParams(placeholderCloseParams);
        placeholderCloseBtn.setLayoutParams(placeholderCloseParams);

        // Alpha 0 only hides the buttons visually, so the click listeners below still fire on
        // them.
        closeBtn.setAlpha(showCloseBtn ? 1f : 0f);
        placeholderCloseBtn.setAlpha(showCloseBtn ? 1f : 0f);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseAllBroadcasts(dialog.getOwnerActivity());
            }
        });
        dialog.findViewById(DisplayUtils.resourceId("m4399_ope_id_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseAllBroadcasts(dialog.getOwnerActivity());
            }
        });
        placeholderCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseAllBroadcasts(dialog.getOwnerActivity());
            }
        });
    }

    /**
     * Activity form of the dialog setup. In portrait it sets bottom gravity, makes a click on the
     * parent area close everything, and gives the container the height metric plus 20dp. In
     * landscape it pads both containers by the side strips, so content sits between them. In both
     * orientations the close buttons are sized and send both broadcasts.
     */
    public static void setupActivityLayout(final Activity activity) {
        if (activity == null) {
            return;
        }

        View container = activity.findViewById(DisplayUtils.resourceId("m4399_ope_id_container"));
        View closeBtn = activity.findViewById(DisplayUtils.resourceId("m4399_ope_id_iv_close"));
        View placeholderContainer = activity.findViewById(DisplayUtils.resourceId("m4399_ope_id_placeholder_container"));
        View placeholderCloseBtn = activity.findViewById(DisplayUtils.resourceId("m4399_ope_id_iv_placeholder_close"));

        // Read before the branch; in portrait both metrics are 0 and go unused.
        int leftPadding = getWindowMetric(activity.getWindow(), "left");
        int rightPadding = getWindowMetric(activity.getWindow(), "right");
        final boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();
        if (portrait) {
            Window window = activity.getWindow();

            activity.findViewById(DisplayUtils.resourceId("m4399_ope_id_parent"))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendCloseAllBroadcasts(activity);
                        }
                    });

            WindowManager.LayoutParams attributes = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
            attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;

            ViewGroup.LayoutParams params = container.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = getWindowMetric(window, "height") + DisplayUtils.dp(20f);
            container.setLayoutParams(params);
        } else {
            // Example: a 2000 px cached width pads 687 px on the left and 500 px minus 16dp on the
            // right.
            container.setPadding(leftPadding, 0, rightPadding, 0);
            placeholderContainer.setPadding(leftPadding, 0, rightPadding, 0);
        }

        ViewGroup.LayoutParams placeholderCloseParams = placeholderCloseBtn.getLayoutParams();
        placeholderCloseParams.width = DisplayUtils.dp(portrait ? 64f : 16f);
        placeholderCloseParams.height = DisplayUtils.dp(portrait ? 20f : 48f);
        closeBtn.setLayoutParams(placeholderCloseParams);
        placeholderCloseBtn.setLayoutParams(placeholderCloseParams);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseAllBroadcasts(activity);
            }
        });

        // Same view as placeholderCloseBtn, looked up again by its id.
        activity.findViewById(DisplayUtils.resourceId("m4399_ope_id_iv_placeholder_close"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendCloseAllBroadcasts(activity);
                    }
                });
    }

    /**
     * Does nothing when the dialog has no placeholder parent.
     */
    public static void setPlaceholderParentVisibility(Dialog dialog, int visibility) {
        View parent = dialog.findViewById(DisplayUtils.resourceId("m4399_ope_id_placeholder_parent"));
        if (parent == null) {
            return;
        }

        parent.setVisibility(visibility);
    }

    /**
     * Hides the placeholder container once count passes 99, so 100 hides it and 99 shows it. The
     * dialog must contain the container, because the lookup is used unchecked.
     */
    public static void updatePlaceholderVisibility(Dialog dialog, int count) {
        View container = dialog.findViewById(DisplayUtils.resourceId("m4399_ope_id_placeholder_container"));
        container.setVisibility(count > 99 ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns one named pixel size for the current orientation. "left" is 11/32 of the cached
     * width, "right" a quarter of it minus 16dp, "viceWidth" the middle remainder and "width"
     * everything but the right strip. "mainRight" is the width minus the left strip and 16dp.
     * "height" is 13/16 of the cached screen height. Any other name gives 0. In portrait both
     * strips and mainRight are 0.
     */
    public static int getWindowMetric(Window target, String type) {
        // The current activity from ActivityProvider must exist; its visible frame supplies the
        // left and right edges used for the width.
        Activity main = ActivityProvider.getInstance().currentActivity();
        Rect rect = new Rect();
        main.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int left = rect.left;
        int right = rect.right;

        View decorView = target.getDecorView();
        Rect targetRect = new Rect();
        decorView.getWindowVisibleDisplayFrame(targetRect);

        // The target window's visible right edge, used only on API 26.
        int vice = targetRect.right;
        if (cachedWidth == 0 || orientationChanged || forceRefresh) {
            // 获得主窗口的可见宽高
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 the width is the right edge alone, with no left edge subtracted.
                int w = right;
                // Changes of 50dp or less keep the old value. On the first call, any width above
                // 50dp replaces the 0.
                if (Math.abs(w - cachedWidth) > DisplayUtils.dp(50f)) {
                    cachedWidth = w;
                }
            } else {
                // Below API 28 the width is the right edge minus the left one, taken from the
                // target window on API 26 only; a left of 80 and a right of 2000 give 1920.
                int w = Math.abs(Build.VERSION.SDK_INT == Build.VERSION_CODES.O ? vice : right) - left;
                if (Math.abs(w - cachedWidth) > DisplayUtils.dp(50f)) {
                    cachedWidth = w;
                }
            }

            // The height comes from DisplayUtils.screenHeight rather than either frame, with the
            // same 50dp threshold.
            int h = DisplayUtils.screenHeight();
            if (Math.abs(h - cachedHeight) > DisplayUtils.dp(50f)) {
                cachedHeight = h;
            }
            forceRefresh = false;
        }

        final boolean hor = !OperateCenter.getInstance().getConfig().isPortrait();
        // Landscape example with a 2000 px width, a 1080 px height and 16dp = 48 px: left 687,
        // right 452, mainRight 1265, viceWidth 861, width 1548, height 1080*13/16 = 877.
        int leftWidth = hor ? cachedWidth * 11 / 32 : 0;
        int rightWidth = hor ? cachedWidth / 4 - DisplayUtils.dp(16f) : 0;

        // type must be non-null: a switch on a null String throws NullPointerException.
        switch (type) {
            case "left":
                return leftWidth;
            case "right":
                return rightWidth;
            case "mainRight":
                return hor ? cachedWidth - leftWidth - DisplayUtils.dp(16f) : 0;
            case "viceWidth":
                return cachedWidth - leftWidth - rightWidth;
            case "width":
                return cachedWidth - rightWidth;
            case "height":
                return cachedHeight * 13 / 16;

            default:
                return 0;
        }
    }

    /**
     * Compares the config's orientation with the one stored by the previous call, so each change
     * is reported once: after one rotation, two calls return true and then false. Returns false
     * without touching either field when OperateCenter or its config is null.
     */
    public static boolean isOrientationChanged() {
        OperateCenter center = OperateCenter.getInstance();

        if (center == null) {
            return false;
        }

        OperateConfig config = center.getConfig();

        if (config == null) {
            return false;
        }

        int newOrientation = config.getOrientation();

        if (cachedOrientation == newOrientation) {
            orientationChanged = false;
        } else {
            cachedOrientation = newOrientation;
            orientationChanged = true;
        }

        return orientationChanged;
    }

    /**
     * getWindowMetric clears the flag after re-measuring, so one true value forces exactly one
     * refresh.
     */
    public static void setForceRefresh(boolean forceRefresh) {
        DialogWindowHelper.forceRefresh = forceRefresh;
    }

    private static void sendCloseUserCenterBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(closeUserCenterAction));
    }

    public static void sendCloseViceBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(closeViceAction));
    }

    /**
     * Sends the user-center action first, then the vice action. A receiver from
     * registerCloseReceiver for either action dismisses its dialog, or finishes its activity.
     */
    public static void sendCloseAllBroadcasts(Activity activity) {
        sendCloseUserCenterBroadcast(activity);
        sendCloseViceBroadcast(activity);
    }

    /**
     * Registers on activity a receiver for the action chosen by buildCloseFilter(action). On
     * receipt it dismisses dialog, or finishes activity when dialog is null, and it prints and
     * swallows any error thrown while closing. Keep the returned receiver and pass it to
     * unregisterCloseReceiver with the same activity.
     */
    public static BroadcastReceiver registerCloseReceiver(final Activity activity, final Dialog dialog, String action) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (dialog == null) {
                        activity.finish();
                    } else {
                        dialog.dismiss();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        activity.registerReceiver(receiver, buildCloseFilter(action));

        return receiver;
    }

    /**
     * Accepts nulls and swallows the exception for a receiver that is not registered, so a second
     * call only prints a stack trace.
     */
    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver receiver) {
        if (activity != null && receiver != null) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only "vice" and "userCenter" add an action. Any other non-null type returns a filter with no
     * actions, which matches no broadcast.
     */
    public static IntentFilter buildCloseFilter(String type) {
        IntentFilter filter = new IntentFilter();
        switch (type) {
            case "vice":
                filter.addAction(closeViceAction);
                break;
            case "userCenter":
                filter.addAction(closeUserCenterAction);
                break;
        }

        return filter;
    }

    /**
     * Runs only for landscape on API 28 and up. It sizes the notch view to the cutout width at
     * full height and lets the window extend into the short-edge cutout. At ROTATION_0 it clears
     * LAYOUT_STABLE and LAYOUT_FULLSCREEN from the existing flags; otherwise it replaces every
     * system UI flag with just those two. The notch view is shown only at ROTATION_90, where
     * setupDialogWindow also adds the cutout width.
     */
    public static void adjustNotchArea(Window activityWindow) {
        if (activityWindow == null) {
            return;
        }
        final View notchView =
                activityWindow.findViewById(DisplayUtils.resourceId("m4399_ope_id_notch"));
        if (notchView == null) {
            return;
        }

        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();

        // layoutInDisplayCutoutMode, set below, first exists on API 28, so earlier versions stop
        // here, as does portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || portrait) {
            return;
        }

        // 适配缺口在左侧
        ViewGroup.LayoutParams notchParams = notchView.getLayoutParams();
        notchParams.width = NotchUtils.notchWidth(activityWindow.getContext());
        notchParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        notchView.setLayoutParams(notchParams);
        WindowManager.LayoutParams layoutParams = activityWindow.getAttributes();
        layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        activityWindow.setAttributes(layoutParams);
        final View decorView = activityWindow.getDecorView();
        if (getRotation() == Surface.ROTATION_0) {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        notchView.setVisibility(getRotation() == Surface.ROTATION_90 ? View.VISIBLE : View.GONE);
    }

    /**
     * Acts only in landscape with a non-null window. From API 21 it clears the translucent
     * navigation flag and draws the navigation bar background in transparent. On API 19 and 20 it
     * sets the translucent navigation flag instead.
     */
    public static void setupNavigationBar(Window activityWindow) {
        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !portrait && activityWindow != null) {
            activityWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            activityWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activityWindow.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !portrait && activityWindow != null) {
            activityWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * No-op DisplayListener, so subclasses override only the callbacks they need.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static class DisplayListenerAdapter implements DisplayManager.DisplayListener {
        @Override
        public void onDisplayAdded(int displayId) {

        }

        @Override
        public void onDisplayRemoved(int displayId) {

        }

        @Override
        public void onDisplayChanged(int displayId) {

        }
    }

    /**
     * The callbacks run on a Handler bound to the calling thread's Looper, so the call must come
     * from a thread that has one. Does nothing below API 17.
     */
    public static void registerDisplayListener(Activity activity, DisplayListenerAdapter displayListener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE)).registerDisplayListener(displayListener,
                new Handler());
    }

    /**
     * Null-tolerant; pass the same listener instance that was registered.
     */
    public static void unregisterDisplayListener(Activity activity, DisplayListenerAdapter displayListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && activity != null
                && displayListener != null) {
            ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE))
                    .unregisterDisplayListener(displayListener);
        }
    }

    /**
     * Reads the default display's rotation through AppConfig's context, so it follows the device
     * display rather than any one window.
     */
    private static int getRotation() {
        WindowManager windowManager = (WindowManager) AppConfig.getContext().getSystemService(Context.WINDOW_SERVICE);

        return windowManager.getDefaultDisplay().getRotation();
    }

}
