/*
 * Puts a ball, its badge and a prompt panel, all inflated from one layout, into the activity's
 * content frame at the top or middle of the left or right edge. Prompts wait in a queue, and the
 * panel shows only the head. Its action or close button drops the head and shows the next one, and
 * an action then runs that prompt's confirm callback. Touches on the ball go through drag, which
 * moves the whole root by translation. A drop in the bottom fifth of the screen detaches the root
 * and marks it drag-closed until attach runs again.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.ResultCallback;

import java.util.LinkedList;

/**
 * The float ball over the game's activity, in its content view: the ball with its badge, and the
 * panel beside it that shows the prompts one after another. A click on the ball goes to the
 * callback. The player can drag the ball; dropped at the bottom of the screen, it closes until it
 * is attached again.
 */
public class PopWindow {
    /**
     * The builder's position indexes this table, so only 0 to 3 work. 0 and 1 put the ball at the
     * top and middle of the left edge, 2 and 3 at the top and middle of the right edge.
     */
    private static final int[] GRAVITY = {
            Gravity.TOP | Gravity.LEFT, Gravity.CENTER_VERTICAL | Gravity.LEFT,
            Gravity.TOP | Gravity.RIGHT, Gravity.CENTER_VERTICAL | Gravity.RIGHT};

    private final Activity activity;
    private final int gravity;
    private final View root;
    private final View ball;
    private final View badge;
    private final View panel;
    private final TextView title;
    private final TextView content;
    private final View action;
    private final View close;
    private final LinkedList<PopWindowFactory.Prompt> prompts = new LinkedList<>();
    private PopWindowFactory.Callback callback;
    private boolean badgeOn;
    /**
     * Stored so that moving on to the next prompt keeps the panel open or closed as it was.
     */
    private boolean panelOpen;
    /**
     * Only a drop at the bottom of the screen sets this, and attach clears it. Callers can tell
     * that drop apart from a release through release().
     */
    private boolean dragClosed;
    private boolean dragging;
    private float downX;
    private float downY;

    public PopWindow(PopWindowFactory.Builder builder) {
        activity = builder.activity;
        gravity = GRAVITY[builder.position];
        root = LayoutInflater.from(activity).inflate(DisplayUtils.layoutId("m4399_ope_pop_window"), null);
        ball = root.findViewById(DisplayUtils.resourceId("m4399_ope_id_pop_ball"));
        badge = root.findViewById(DisplayUtils.resourceId("m4399_ope_id_pop_badge"));
        panel = root.findViewById(DisplayUtils.resourceId("m4399_ope_id_pop_panel"));
        title = root.findViewById(DisplayUtils.resourceId("m4399_ope_id_pop_title"));
        content = root.findViewById(DisplayUtils.resourceId("m4399_ope_id_pop_content"));
        action = root.findViewById(DisplayUtils.resourceId("m4399_ope_id_pop_action"));
        close = root.findViewById(DisplayUtils.resourceId("m4399_ope_id_pop_close"));
        // A style of 0 keeps the image that the layout gives the ball.
        if (builder.style != 0) {
            ((ImageView) ball).setImageResource(builder.style);
        }

        ball.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onBallClick();
                }
            }
        });
        ball.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return drag(v, event);
            }
        });
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is read before next() removes this prompt from the queue. It runs
                // after the panel already shows the following prompt.
                PopWindowFactory.PromptCallback confirmed = prompts.peek().callback;
                next();
                if (confirmed != null) {
                    confirmed.onConfirm();
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
    }

    /**
     * Moves the ball with the finger once it has gone further than a tap; a tap is left to the
     * click.
     */
    private boolean drag(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stores the finger's offset from the current translation, so a later move sets
                // the translation to the finger position minus this offset and the ball stays
                // under the finger. Returning false lets the view handle the press as it would a
                // click.
                downX = event.getRawX() - root.getTranslationX();
                downY = event.getRawY() - root.getTranslationY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float x = event.getRawX() - downX;
                float y = event.getRawY() - downY;
                // Until the finger moves farther than the system touch slop, the move counts as
                // part of a tap and is not consumed. With a slop of 24 px, a 10 px move leaves the
                // ball where it is.
                if (!dragging && Math.hypot(x - root.getTranslationX(), y - root.getTranslationY())
                        > ViewConfiguration.get(activity).getScaledTouchSlop()) {
                    dragging = true;
                }
                if (dragging) {
                    root.setTranslationX(x);
                    root.setTranslationY(y);
                }
                return dragging;
            case MotionEvent.ACTION_UP:
                // A tap's UP goes on to the view, which fires the ball's click listener.
                if (!dragging) {
                    return false;
                }
                // A drag's UP is consumed, so no click fires. The pressed state from the DOWN is
                // cleared by hand.
                v.setPressed(false);
                // Integer math on the screen height: on a screen 2000 px high, a drop below raw y
                // 1600 closes the ball.
                if (event.getRawY() > DisplayUtils.screenHeight() * 4 / 5) {
                    dragClosed = true;
                    release();
                }
                return true;
            default:
                return false;
        }
    }

    public void attach() {
        dragClosed = false;
        // Call this only while isReady is false, because addView throws for a view that already
        // has a parent.
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        parent.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
    }

    public void release() {
        // Removing the root from whatever parent holds it makes release do nothing when the root
        // is not attached.
        ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null) {
            parent.removeView(root);
        }
    }

    public boolean isReady() {
        return root.getParent() != null;
    }

    public boolean isDragClosed() {
        return dragClosed;
    }

    public void setCallback(PopWindowFactory.Callback callback) {
        this.callback = callback;
    }

    public void showPrompt(PopWindowFactory.Prompt prompt) {
        showPrompt(prompt, null);
    }

    /**
     * Queues the prompt and opens the panel; the prompts before it show first.
     */
    public void showPrompt(PopWindowFactory.Prompt prompt, PopWindowFactory.PromptCallback callback) {
        // The callback is stored on the prompt itself, so the action button finds it at the head
        // of the queue. The one-argument form stores null, and its action only moves on.
        prompt.callback = callback;
        prompts.add(prompt);
        setPanelOpen(true);
    }

    private void next() {
        prompts.poll();
        // Applies the stored open flag again, so the panel shows the new head, or hides when the
        // queue is empty.
        setPanelOpen(panelOpen);
    }

    /**
     * An open panel shows the first waiting prompt; without one, it stays out of sight.
     */
    public void setPanelOpen(boolean open) {
        panelOpen = open;
        PopWindowFactory.Prompt prompt = prompts.peek();
        panel.setVisibility(open && prompt != null ? View.VISIBLE : View.GONE);
        if (prompt != null) {
            title.setText(prompt.title);
            title.setVisibility(TextUtils.isEmpty(prompt.title) ? View.GONE : View.VISIBLE);
            content.setText(prompt.content);
            action.setVisibility(prompt.withAction ? View.VISIBLE : View.GONE);
            // The close button shows when the prompt is cancelable or has no action, so every
            // prompt has at least one button that moves on.
            close.setVisibility(prompt.cancelable || !prompt.withAction ? View.VISIBLE : View.GONE);
        }
    }

    public void setBadge(boolean on) {
        badgeOn = on;
        refreshBadge();
    }

    public void refreshBadge() {
        badge.setVisibility(badgeOn ? View.VISIBLE : View.GONE);
    }

    public void setHidden(boolean hidden) {
        root.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public void hide() {
        setHidden(true);
    }

    public void show() {
        setHidden(false);
    }

    /**
     * Back where the config places it.
     */
    public void resetPosition() {
        // Translation is the only offset that drag applies, so zeroing it puts the root back at
        // the gravity position given at attach.
        root.setTranslationX(0);
        root.setTranslationY(0);
    }

    public void setBallState(boolean hidden, boolean panelOpen) {
        setHidden(hidden);
        setPanelOpen(panelOpen);
    }

    /**
     * Checks the coupons again; one to receive sets the badge.
     */
    public void refreshCoupon() {
        new CouponChecker().check(new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // Only a success sets the badge. A failure leaves it as it was, and nothing here
                // clears it.
                if (result.success()) {
                    setBadge(true);
                }
            }
        });
    }

    /**
     * A touch that the game received for the ball.
     */
    public void dispatchTouch(MotionEvent event) {
        // The event goes through the ball's own dispatch, so the drag and click handling above
        // treat it as a touch on the ball.
        ball.dispatchTouchEvent(event);
    }
}
