package cn.m4399.operate;

import cn.m4399.operate.account.notice.NoticeManager;
import cn.m4399.operate.support.ResultCallback;

/**
 * Fetches the current user's notice again for the float ball.
 */
public class NoticeChecker {
    public void check(ResultCallback<JsonModel> callback) {
        // Delegates to the NoticeManager singleton, which delivers the result.
        NoticeManager.getInstance().refresh(callback);
    }
}
