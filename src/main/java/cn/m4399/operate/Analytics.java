/*
 * Sends analytics requests and ignores their answers. record builds one HttpRequest to a fixed
 * endpoint with the event number, the extra details, the device id and the current user's uid, and
 * reports nothing back to its caller.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ActivityProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.HttpResponse;

/**
 * Posts what the player did to the platform: the event's number and its details as JSON; the
 * answer is ignored.
 */
public final class Analytics {
    private static final String URL = "https://m.gameapi.example/openapiv2/analytics.html";

    private Analytics() {
    }

    public static void record(int event) {
        // With no details the "extra" param goes as an empty string.
        record(event, "");
    }

    public static void record(int event, String extra) {
        ActivityProvider provider = ActivityProvider.getInstance();
        // Device id and uid are read at the time of the call, so an event recorded before login
        // carries whatever user the provider holds then.
        HttpRequest.create().url(URL)
                .param("event", String.valueOf(event))
                .param("extra", extra)
                .param("device", provider.deviceId())
                .param("uid", provider.currentUser().uid)
                .send(new Callback<HttpResponse>() {
                    @Override
                    public void onResult(AlResult<HttpResponse> result) {
                    }
                });
    }
}
