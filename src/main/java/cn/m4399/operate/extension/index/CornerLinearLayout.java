/*
 * Clips its children's drawing to a rounded rectangle with an 8 dp radius, unless HTML mode is on.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.m4399.operate.support.DisplayUtils;

/**
 * Panel container with rounded corners; in HTML mode the page fills it edge to edge, square.
 */
public class CornerLinearLayout extends LinearLayout {
    private final Path clip = new Path();
    private boolean htmlMode;

    public CornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHtmlMode(boolean htmlMode) {
        this.htmlMode = htmlMode;
        // Redraws so the new mode takes effect at once.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (htmlMode) {
            super.dispatchDraw(canvas);
            return;
        }
        // The path is rebuilt on every draw from the current size, so a resize needs no extra
        // step; the clip covers only the children, because the background is drawn before
        // dispatchDraw.
        float radius = DisplayUtils.dp(8f);
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(clip);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
