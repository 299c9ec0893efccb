package cn.m4399.operate.heartbeat.anti;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.m4399.operate.HeartbeatResult;
import cn.m4399.operate.PendingAction;
import cn.m4399.operate.UiHandler;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.LoginHooks;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The heartbeat host: after each login it beats for the current user through its
 * {@link HeartbeatManager}, and shows what the answers carry as plain dialogs. It beats only while
 * a player is logged in: after each answer the next beat comes at the interval, unless a dialog
 * holds the beats; a logout or a switch stops the beats and keeps the play time not yet reported
 * for the player they were for.
 */
public class HeartbeatService implements HeartbeatHost, Observer, ResultCallback<HeartbeatResult> {
    /**
     * The delay for scheduleRetry, instead of the interval.
     */
    private static final int RETRY_SECONDS = 5;

    private final HeartbeatManager manager = new HeartbeatManager(this);
    /**
     * Always removed before it is posted again, so at most one beat waits.
     */
    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            // Beats for whoever is the current user when it runs.
            manager.startHeartbeat(ActivityProvider.getInstance().currentUser(), true, false, HeartbeatService.this);
        }
    };
    /**
     * Start of the play time not yet reported; moved on at each login and each accepted answer.
     */
    private long countedSince = SystemClock.elapsedRealtime();
    /** When the beat in flight was sent, 0 when none is. */
    private long sentAt;
    private boolean beating;
    private Dialog notice;
    private Dialog pending;

    @Override
    public void update(Observable o, Object arg) {
        UserModel user = ActivityProvider.getInstance().currentUser();
        if (o instanceof LoginHooks) {
            // A login drops any waiting beat and counts afresh; time before it does not go to the
            // new session.
            UiHandler.remove(beat);
            countedSince = SystemClock.elapsedRealtime();
            // Another player than the last one beaten for: the manager starts over.
            if (!user.uid.equals(manager.getLastUid())) {
                manager.reset();
            }
            // Set before the first beat, since schedule posts only while beating.
            beating = true;
            if (manager.checkUidChanged()) {
                manager.startForUser(user, this);
            } else {
                manager.startHeartbeat(user, true, false, this);
            }
        } else if (beating && !user.uid.equals(manager.getLastUid())) {
            // A beat in flight reports its own time, whenever it is answered.
            beating = false;
            UiHandler.remove(beat);
            // Taken before manager.reset(), so the time goes to the player beaten for.
            String uid = manager.getLastUid();
            // With a beat in flight, only the time since it was sent is unreported: counted from
            // 100 s, sent at 160 s, switched at 175 s adds 15 s.
            long since = sentAt > 0 ? sentAt : countedSince;
            // Added to what is kept already, in whole seconds: 15,900 ms adds 15.
            HeartbeatStore.save(uid, HeartbeatStore.load(uid) + (int) ((SystemClock.elapsedRealtime() - since) / 1000));
            stop();
            clearPending();
            manager.reset();
        }
    }

    @Override
    public void onResult(AlResult<HeartbeatResult> result) {
        // The beat is answered, so none is in flight.
        sentAt = 0;
        switch (result.code()) {
            // Only these codes mean the time was reported; with any other the time keeps adding up
            // and goes with the next beat.
            case 100:
            case 200:
            case 201:
            case 202:
            case 203:
                countedSince = SystemClock.elapsedRealtime();
                break;
        }
        // The next beat comes at the interval; the manager may bring it sooner, and a dialog that
        // holds the beats takes it back.
        schedule(manager.heartbeatInterval);
    }

    /**
     * Asked as a beat is sent, which carries the time until now.
     */
    @Override
    public int getDuration() {
        // Marks the beat in flight; counted since 100,000 ms and sent at 160,500 ms, the beat
        // carries 60 s.
        sentAt = SystemClock.elapsedRealtime();
        return (int) ((sentAt - countedSince) / 1000);
    }

    @Override
    public void applyAccount(HeartbeatResult.Popup account, Map<String, Object> params) {
        showUntilDone(account, params);
    }

    @Override
    public void applyBind(HeartbeatResult.Popup bind, Map<String, Object> params) {
        showUntilDone(bind, params);
    }

    @Override
    public void applyPrompt(HeartbeatResult.Popup prompt, Map<String, Object> params) {
        showUntilDone(prompt, params);
    }

    @Override
    public void applyNotice(HeartbeatResult.Popup notice, Map<String, Object> params) {
        // A new notice replaces the old one.
        stop();
        this.notice = show(notice.title, notice.message, null);
    }

    @Override
    public void applyPending(PendingAction pending, Map<String, Object> params) {
        // A new pending action replaces the old one.
        clearPending();
        this.pending = show(pending.title, pending.message, null);
    }

    @Override
    public void applyAccountInfo(HeartbeatResult.Popup accountInfo, Map<String, Object> params, String detail, String note) {
        // Empty parts are left out: message "A", detail "B" and an empty note give "A\nB".
        StringBuilder message = new StringBuilder(accountInfo.message);
        for (String part : new String[]{detail, note}) {
            if (!TextUtils.isEmpty(part)) {
                message.append('\n').append(part);
            }
        }
        // Not kept, so stop and clearPending do not take it down, and it does not hold the beats.
        show(accountInfo.title, message, null);
    }

    @Override
    public void clearPending() {
        if (pending != null) {
            pending.dismiss();
            pending = null;
        }
    }

    @Override
    public void refresh() {
        schedule(manager.heartbeatInterval);
    }

    @Override
    public void scheduleRetry() {
        schedule(RETRY_SECONDS);
    }

    @Override
    public void stop() {
        if (notice != null) {
            notice.dismiss();
            notice = null;
        }
    }

    /**
     * A waiting beat is dropped; a new one is posted only while beating, so after a logout a late
     * answer schedules nothing.
     */
    private void schedule(int seconds) {
        UiHandler.remove(beat);
        if (beating) {
            // Long math, so a large interval cannot overflow int.
            UiHandler.postDelayed(beat, seconds * 1000L);
        }
    }

    /**
     * A popup that holds the beats back: once the player is done with it, the pending action is
     * shown and the beats go on.
     */
    private void showUntilDone(HeartbeatResult.Popup popup, final Map<String, Object> params) {
        // Holds the beats: only finishWithData, once the player presses OK, lets the manager go
        // on.
        UiHandler.remove(beat);
        show(popup.title, popup.message, new Runnable() {
            @Override
            public void run() {
                manager.finishWithData(params);
            }
        });
    }

    /**
     * Shown over the current activity and not cancelable, so only the OK button closes it and runs
     * onDone.
     */
    private Dialog show(String title, CharSequence message, final Runnable onDone) {
        Dialog dialog = new ConfirmDialog(ActivityProvider.getInstance().currentActivity(), new AbsDialog.Options()
                .title(title)
                .cancelable(false)
                .positive(DisplayUtils.getString("m4399_ope_action_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                }), message);
        dialog.show();
        return dialog;
    }
}
