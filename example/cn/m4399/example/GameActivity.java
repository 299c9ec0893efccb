/*
 * Example: the game's part. An activity of a game that embeds the SDK: when it is created it sets
 * the SDK's config and starts it, and its button logs the player in.
 */
package cn.m4399.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

public class GameActivity extends Activity {
    /**
     * The SDK gets this key through OperateConfig, and the runner registers the same key with the
     * server before the activity is built.
     */
    static final String GAME_KEY = "example-game";

    Button loginButton;
    /**
     * Null until the first login result arrives; volatile because the runner polls it while the
     * callback writes it.
     */
    volatile AlResult<UserModel> login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginButton = new Button(this);
        loginButton.setText("登录");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Success shows the user's name on the button; a failed result is still stored but
                // leaves the text as it was.
                AccountManager.login(GameActivity.this, new Callback<UserModel>() {
                    @Override
                    public void onResult(AlResult<UserModel> result) {
                        login = result;
                        if (result.success()) {
                            loginButton.setText(result.data().name);
                        }
                    }
                });
            }
        });
        setContentView(loginButton);

        // init reads the game key from the config it holds, so setConfig has to run first.
        OperateCenter center = OperateCenter.getInstance();
        center.setConfig(new OperateConfig().setGameKey(GAME_KEY));
        // OperateCenter keeps this listener and hands it out through getOnInitGlobalListener for
        // account changes the game did not start.
        center.init(this, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onUserAccountLogout(boolean fromLoginPage) {
                // A logout sets the button back to its first text; a finished switch shows the new
                // user's name instead.
                loginButton.setText("登录");
            }

            @Override
            public void onSwitchUserAccountFinished(boolean useAccount, User user) {
                loginButton.setText(user.name);
            }
        });
    }
}
