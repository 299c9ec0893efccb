package cn.m4399.operate;

import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Logger;

/**
 * The login state that the game sees. Leaving it empties the current user, which the observers of
 * {@link ActivityProvider} are told.
 */
public final class UserState {
    private UserState() {
    }

    public static void update(boolean loggedIn, User user) {
        Logger.info("user state: logged in %s, uid %s", loggedIn, user.uid);
        if (!loggedIn) {
            ActivityProvider.getInstance().setCurrentUser(new UserModel());
        }
    }
}
