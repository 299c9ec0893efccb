package cn.m4399.operate.component;

import android.app.Fragment;
import android.os.Bundle;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * Hosts the page it is started with, which gets the intent's extras as its arguments.
 */
public class OperateActivity extends AbsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the fragment manager restores the page itself; adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(KEY_FRAGMENT),
                    getIntent().getExtras());
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
