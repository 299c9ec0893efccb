package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.RealNameState;
import cn.m4399.operate.coupon.CouponRepository;
import cn.m4399.operate.coupon.CouponStates;
import cn.m4399.operate.heartbeat.anti.HeartbeatService;
import cn.m4399.operate.support.AppConfig;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.UUID;

/**
 * Holds what the SDK's parts share: the current activity, the server config, the device id, and the
 * current user, whose changes it tells its observers.
 */
public class ActivityProvider extends Observable {
    public static final String TAG = "m4399.operate";
    /**
     * One provider for the whole process, made when the class loads.
     */
    private static final ActivityProvider INSTANCE = new ActivityProvider();

    /**
     * Weak, so a finished activity is not kept alive; currentActivity then returns null.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private ServerConfig config = new ServerConfig();
    private UserModel user = new UserModel();
    private final RealNameState realName = new RealNameState();
    private final Map<String, Object> userCache = new HashMap<>();
    private final LoginHooks loginHooks = new LoginHooks();
    private final TouchRecorder touchRecorder = new TouchRecorder();
    private OpeResultListener resultListener;
    private HeartbeatService service;
    private CouponStates couponStates;
    private final CouponRepository couponRepository = new CouponRepository();
    /**
     * Without a float ball, the panel has no one to tell.
     */
    private Panel panel = new Panel() {
        @Override
        public void onTouchOutside() {
        }

        @Override
        public void onDialogDismissed() {
        }
    };

    public static ActivityProvider getInstance() {
        return INSTANCE;
    }

    public Context context() {
        return AppConfig.getContext();
    }

    public Activity currentActivity() {
        return activity.get();
    }

    public void setCurrentActivity(Activity activity) {
        // A null activity clears it.
        this.activity = new WeakReference<>(activity);
    }

    public ServerConfig getConfig() {
        return config;
    }

    public void setConfig(ServerConfig config) {
        this.config = config;
    }

    public UserModel currentUser() {
        return user;
    }

    /**
     * Keeps the user and tells the observers of it.
     */
    public void setCurrentUser(UserModel user) {
        this.user = user;
        // Without setChanged, notifyObservers tells no one; observers are told even when the same
        // user is set again.
        setChanged();
        notifyObservers(user);
    }

    /**
     * An id made once for this installation and kept.
     */
    public String deviceId() {
        // Made on the first call and kept in Prefs, so every later call returns the same id.
        String id = Prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            Prefs.putString("device_id", id);
        }
        return id;
    }

    /**
     * The device id that a user's session was made under: one per user on this device.
     */
    public String deviceIdOf(String uid) {
        // A name-based UUID: the same device id and uid always give the same id, and another uid
        // gives another.
        return UUID.nameUUIDFromBytes((deviceId() + "/" + uid).getBytes()).toString();
    }

    public RealNameState realName() {
        return realName;
    }

    /**
     * What the SDK keeps for the current user; cleared when the session ends.
     */
    public Map<String, Object> userCache() {
        // The live map, not a copy: callers change it in place.
        return userCache;
    }

    public LoginHooks loginHooks() {
        return loginHooks;
    }

    /**
     * Where a page that runs in its own activity sends its result.
     */
    public OpeResultListener resultListener() {
        return resultListener;
    }

    public void setResultListener(OpeResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * The heartbeat host, which {@link cn.m4399.operate.OperateCenter#init} sets.
     */
    public HeartbeatService getService() {
        return service;
    }

    public void setService(HeartbeatService service) {
        this.service = service;
    }

    public TouchRecorder touchRecorder() {
        return touchRecorder;
    }

    public Panel panel() {
        return panel;
    }

    public void setPanel(Panel panel) {
        this.panel = panel;
    }

    /**
     * The coupon states that the user-center page synced, loaded once from where they are kept.
     */
    public CouponStates getCouponStates() {
        // Made on first use.
        if (couponStates == null) {
            couponStates = new CouponStates();
        }
        return couponStates;
    }

    public CouponRepository getCouponRepository() {
        return couponRepository;
    }
}
