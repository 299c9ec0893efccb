/*
 * Caps the height of a ScrollView. The cap comes from the view's tag read as a pixel count, or
 * from a dialog content height dimension when the tag is empty or cannot be parsed. onMeasure
 * turns the cap into an AT_MOST height spec.
 */
package cn.m4399.operate.support.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.support.DisplayUtils;

/**
 * ScrollView with max height.
 */
public class MaxHeightScrollView extends ScrollView {
    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
        loadMaxHeight();
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadMaxHeight();
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadMaxHeight();
    }

    /**
     * Runs from every constructor, so only a tag supplied through layout attributes is seen here;
     * setTag after construction does not change the cap. A tag of "300" gives a 300px cap, while
     * "abc" throws, is logged, and falls back to the dimension.
     */
    private void loadMaxHeight() {
        String maxHeightSetting = (String) getTag();

        try {
            if (!TextUtils.isEmpty(maxHeightSetting)) {
                maxHeight = Integer.parseInt(maxHeightSetting);
            } else {
                maxHeight = getResources().getDimensionPixelOffset(
                        DisplayUtils.dimenId("m4399_dialog_max_content_height"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            maxHeight = getResources().getDimensionPixelOffset(
                    DisplayUtils.dimenId("m4399_dialog_max_content_height"));
        }
    }

    /**
     * Takes a dimension resource id, not a pixel value, and takes effect the next time the view is
     * measured.
     */
    void setMaxHeight(int resId) {
        maxHeight = getResources().getDimensionPixelOffset(resId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A cap of zero or less keeps the parent's spec. Otherwise the parent's height is
        // replaced, so 300px of content under a 400px cap measures 300px, and 600px of content
        // measures 400px.
        if (maxHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,
                    MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
