/*
 * Sets up a page's title bar inside a given container view. Each method finds its view by resource
 * id inside that container and returns this, so calls chain. The container must hold the title,
 * back-button and tool-row ids, or the lookup or cast fails.
 */
package cn.m4399.operate.support.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.support.DisplayUtils;

/**
 * The title bar of a page: title, back button and tools, inside the given container.
 */
public class NavToolbar {
    private final View container;

    public NavToolbar(View container) {
        this.container = container;
    }

    public NavToolbar title(CharSequence title) {
        ((TextView) container.findViewById(DisplayUtils.resourceId("m4399_ope_id_tv_nav_title"))).setText(title);
        return this;
    }

    public NavToolbar onBack(View.OnClickListener listener) {
        container.findViewById(DisplayUtils.resourceId("m4399_ope_id_btn_nav_back")).setOnClickListener(listener);
        return this;
    }

    /**
     * The tool is inflated against the tool row with attachToRoot false, so it gets the row's
     * layout params but is attached only by the explicit addView. Each call appends one more tool
     * after the earlier ones.
     */
    public NavToolbar addTool(int layoutId, View.OnClickListener listener) {
        ViewGroup tools = (ViewGroup) container.findViewById(DisplayUtils.resourceId("m4399_ope_id_ll_nav_tools"));
        View tool = LayoutInflater.from(container.getContext()).inflate(layoutId, tools, false);
        tool.setOnClickListener(listener);
        tools.addView(tool);
        return this;
    }
}
