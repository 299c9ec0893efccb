/*
 * Keeps one connectivity receiver per activity in a static weak map. register first drops any
 * receiver already kept for that activity, then registers a fresh one and records it. unregister
 * removes the entry and unregisters its receiver, and does nothing when none is kept.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.m4399.operate.support.DeviceInfo;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tells a listener the network type ({@link DeviceInfo#networkType()}) each time the network
 * changes, while its activity is registered.
 */
public final class NetworkMonitor {
    /**
     * Weak keys let an entry go once its activity is collected, so the map does not hold
     * activities alive.
     */
    private static final Map<Activity, BroadcastReceiver> receivers = new WeakHashMap<>();

    private NetworkMonitor() {
    }

    public static void register(Activity activity, final Listener listener) {
        // Without this, registering twice for one activity would leave the first receiver
        // registered with no entry left to unregister it by.
        unregister(activity);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent is not read: the listener gets the network type as read when the
                // broadcast arrives.
                listener.onNetworkChanged(DeviceInfo.networkType());
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        receivers.put(activity, receiver);
    }

    public static void unregister(Activity activity) {
        BroadcastReceiver receiver = receivers.remove(activity);
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
        }
    }

    public interface Listener {
        void onNetworkChanged(String networkState);
    }
}
