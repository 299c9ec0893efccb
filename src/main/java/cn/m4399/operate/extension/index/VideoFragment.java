/*
 * Plays a video from a url in a full-screen fragment with a media controller and a back button
 * that closes it. Playback state is saved in two places: a screen-off broadcast receiver and
 * onPause. It is restored in onResume. The paused flag makes whichever comes first the one that
 * records wasPlaying and playbackPosition, so the second cannot overwrite them with a stopped
 * player. The receiver is registered in initView and unregistered in onDestroy.
 */
package cn.m4399.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.DisplayUtils;

public class VideoFragment extends AbsFragment {
    /**
     * Shared with UserCenterJsInterface.openFullscreenVideo, which puts the url under this key.
     */
    static final String ENTRY_URL_KEY = "HtmlFragment.KEY_ENTRY_URL";

    private VideoView videoView;
    private String entryUrl;
    private boolean wasPlaying;
    private int playbackPosition;
    // 屏幕关闭广播
    private BroadcastReceiver screenReceiver;
    // 是否已经暂停
    private boolean paused;

    /**
     * Forwards only ACTION_SCREEN_OFF to the callback; any other action is ignored.
     */
    private static class ScreenOffReceiver extends BroadcastReceiver {
        private final ResultCallback<Void> callback;

        public ScreenOffReceiver(ResultCallback<Void> cb) {
            this.callback = cb;
        }

        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                callback.onResult(AlResult.OK);
            }
        }
    }

    /**
     * Returns null when the fragment has no context. In that case nothing is registered, and
     * unregisterScreenReceiver skips it.
     */
    private BroadcastReceiver registerScreenOffReceiver(ResultCallback<Void> cb) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        if (getContext() != null) {
            BroadcastReceiver receiver = new ScreenOffReceiver(cb);
            getContext().registerReceiver(receiver, filter);
            return receiver;
        }

        return null;
    }

    private void unregisterScreenReceiver() {
        // Exceptions from unregistering, such as a receiver that was never registered, are printed
        // and swallowed so onDestroy still completes.
        try {
            if (getContext() != null && screenReceiver != null) {
                getContext().unregisterReceiver(screenReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return DisplayUtils.layoutId("m4399_ope_uc_video_layout");
    }

    @Override
    protected boolean initArguments() {
        // A missing bundle or key leaves entryUrl empty instead of null.
        entryUrl = getArguments() == null ? "" :
                getArguments().getString(ENTRY_URL_KEY, "");

        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Navigation bar setup is skipped when the fragment is not attached to an activity.
        if (getActivity() == null) {
            return;
        }

        DialogWindowHelper.setupNavigationBar(getActivity().getWindow());
    }

    @Override
    protected void initView() {
        videoView = findView(DisplayUtils.resourceId("m4399_ope_id_vv_video"));

        // Set url for play.
        videoView.setVideoPath(entryUrl);
        MediaController mediaController = new MediaController(getActivity());
        videoView.setMediaController(mediaController);
        // 关闭视频：标题栏的返回按钮
        findView(DisplayUtils.resourceId("m4399_ope_id_ib_back")).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                    }
                });

        videoView.start();
        // On a playback error the video view is hidden, and false is returned so the error is not
        // marked handled here.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                videoView.setVisibility(View.GONE);
                return false;
            }
        });

        screenReceiver = registerScreenOffReceiver(new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> rs) {
                // Returns early when already paused, so a screen-off after onPause does not
                // overwrite the saved state.
                if (paused) {
                    return;
                }
                wasPlaying = videoView.isPlaying();
                playbackPosition = videoView.getCurrentPosition();
                videoView.pause();
                paused = true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: a video playing at 5000 ms when the screen turns off records wasPlaying true
        // and position 5000. onPause then keeps those values, and here playback restarts and seeks
        // back to 5000. On the first resume both values are defaults, so this only seeks to 0.
        if (wasPlaying) {
            videoView.start();
        }

        videoView.seekTo(playbackPosition);
        paused = false;
    }

    @Override
    public void onPause() {
        // Without this check, an onPause after a screen-off pause would read isPlaying as false,
        // and the video would not restart on resume.
        if (!paused) {
            wasPlaying = videoView.isPlaying();
            playbackPosition = videoView.getCurrentPosition();
        }
        paused = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        unregisterScreenReceiver();
        super.onDestroy();
    }

}
