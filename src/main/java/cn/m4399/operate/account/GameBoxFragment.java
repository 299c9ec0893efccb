package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.VersionInfo;

/**
 * Relays a login to the game box app: starts its action that the extra
 * {@link #KEY_ACTION_OAUTH} names, and logs in with the user it answers ("uid" and "state"), as a
 * login with a known user; a cancelled one fails the login.
 */
public class GameBoxFragment extends Fragment {
    static final String KEY_ACTION_OAUTH = "LoginRelayFragment.KEY_ACTION_OAUTH";
    private static final int REQUEST_OAUTH = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = new Intent(getArguments().getString(KEY_ACTION_OAUTH)).setPackage(VersionInfo.GAME_BOX_PACKAGE);
            startActivityForResult(intent, REQUEST_OAUTH);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UserModel user = new UserModel();
        if (resultCode == Activity.RESULT_OK && data != null) {
            user.uid = data.getStringExtra("uid");
            user.state = data.getStringExtra("state");
        }

        LoginManager manager = LoginManager.getInstance();
        if (user.isValid()) {
            manager.loginWithUser(ActivityProvider.getInstance().currentActivity(), user, manager.action, manager.callback);
        } else {
            manager.notifyResult(new AlResult<>(AlResult.BAD, user));
        }
        getActivity().finish();
    }
}
