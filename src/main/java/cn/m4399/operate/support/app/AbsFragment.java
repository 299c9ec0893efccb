package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the SDK's pages: the layout is inflated, the arguments read, then the views set up; a
 * page whose arguments are refused closes.
 */
public abstract class AbsFragment extends Fragment {
    protected View rootView;

    protected abstract int getLayoutId();

    protected boolean initArguments() {
        return true;
    }

    protected abstract void initView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are read only once the view exists, and the views are set up only if the
        // arguments are accepted.
        if (initArguments()) {
            initView();
        } else {
            close();
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {
        // Unchecked cast: the caller's type must match the view, or a ClassCastException comes
        // where the result is used.
        return (T) rootView.findViewById(id);
    }

    /**
     * Closes the page with the activity that hosts it.
     */
    protected void close() {
        Activity activity = getActivity();
        // Null once the page is detached; then there is nothing to close.
        if (activity != null) {
            activity.finish();
        }
    }
}
