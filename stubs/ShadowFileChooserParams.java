/*
 * Stand-in of the device's WebView provider, which Robolectric does not have, for the one call the
 * SDK makes of it: WebChromeClient.FileChooserParams.parseResult, which turns the file picker's
 * result into the files handed to the page. Registered for every run in robolectric.properties.
 */
package cn.m4399.operate.stub;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    /**
     * The picked file, or {@code null} when the picker was cancelled or picked nothing.
     */
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new Uri[]{data.getData()};
    }
}
