/*
 * Holds the SDK's one shared entry point, whose single instance keeps the game's config, its
 * global listener and the parts that follow each login. init wires those parts into
 * ActivityProvider: the activation hook and the heartbeat service each observe both the login
 * hooks and the provider. It creates the float ball on the first call, sends resumes of the
 * current activity to it, and installs a panel that closes dialogs on an outside touch and resumes
 * the ball on dismissal. Last, init requests the game's server config, so setConfig must be called
 * before it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.heartbeat.anti.HeartbeatService;
import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.provider.Panel;
import cn.m4399.operate.provider.ServerConfig;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * Where the game starts the SDK: it sets its {@link OperateConfig}, then calls {@link #init}, which
 * also joins the parts that follow each login.
 */
public class OperateCenter {
    private static final String CONFIG_URL = "https://m.gameapi.example/openapiv2/init-config.html";
    /**
     * Created eagerly, so every caller of getInstance shares the same config, listener and hooks.
     */
    private static final OperateCenter INSTANCE = new OperateCenter();

    private OperateConfig config;
    private OnInitGlobalListener onInitGlobalListener;
    private final ActivationHook activationHook = new ActivationHook();
    private final HeartbeatService heartbeat = new HeartbeatService();
    /**
     * Built on the first init only and kept through later calls, so the resume adapter and the
     * panel set on each init reach the same ball.
     */
    private FloatBallManager floatBall;
    /** Hands the resumes of the game's activity to the ball. */
    private final ActivityLifecycleAdapter resumes = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            // Only the activity that init made current moves the ball; resumes of other
            // activities, such as the one that hosts a page, are ignored. By the time this runs
            // floatBall is set, because init creates it before it registers this adapter.
            if (activity == ActivityProvider.getInstance().currentActivity()) {
                floatBall.onActivityResumed();
            }
        }
    };

    public static OperateCenter getInstance() {
        return INSTANCE;
    }

    public OperateConfig getConfig() {
        return config;
    }

    public void setConfig(OperateConfig config) {
        this.config = config;
    }

    public OnInitGlobalListener getOnInitGlobalListener() {
        return onInitGlobalListener;
    }

    /**
     * Sets up the SDK on the game's activity and loads the server config of the game.
     */
    public void init(Activity activity, OnInitGlobalListener listener) {
        this.onInitGlobalListener = listener;
        AppConfig.getInstance().init(activity);
        final ActivityProvider provider = ActivityProvider.getInstance();
        provider.setCurrentActivity(activity);
        // The activation hook tells the two sources apart in its update: a login-hooks event
        // starts a new check on the current activity, and a provider event whose user is not valid
        // cancels the running one.
        provider.loginHooks().addObserver(activationHook);
        provider.addObserver(activationHook);
        provider.setService(heartbeat);
        provider.loginHooks().addObserver(heartbeat);
        provider.addObserver(heartbeat);
        if (floatBall == null) {
            floatBall = new FloatBallManager(provider);
        }
        // Unregistering the same adapter first means a second init leaves one registration, not
        // two; otherwise each resume would reach the ball twice.
        activity.getApplication().unregisterActivityLifecycleCallbacks(resumes);
        activity.getApplication().registerActivityLifecycleCallbacks(resumes);
        provider.setPanel(new Panel() {
            @Override
            public void onTouchOutside() {
                DialogWindowHelper.sendCloseAllBroadcasts(provider.currentActivity());
            }

            @Override
            public void onDialogDismissed() {
                floatBall.resumeBall();
            }
        });

        // Reads config.getGameKey(), so a config that was never set makes this throw. The game key
        // goes as "gid" along with the device id.
        HttpRequest.create()
                .url(CONFIG_URL)
                .param("device", provider.deviceId())
                .param("gid", config.getGameKey())
                .execute(ServerConfig.class, new Callback<ServerConfig>() {
                    @Override
                    public void onResult(AlResult<ServerConfig> result) {
                        // Only a successful answer replaces the provider's config; a failure is
                        // logged and the earlier config stays, which is how a caller comparing
                        // config references can tell that loading failed.
                        if (result.success()) {
                            provider.setConfig(result.data());
                        } else {
                            Logger.warn("server config not loaded: %d, %s", result.code(), result.message());
                        }
                    }
                });
    }

    /**
     * Tells the game of account changes that it did not ask for.
     */
    public interface OnInitGlobalListener {
        void onUserAccountLogout(boolean fromLoginPage);

        void onSwitchUserAccountFinished(boolean useAccount, User user);
    }
}
