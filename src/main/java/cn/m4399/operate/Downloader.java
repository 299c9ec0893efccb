package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import cn.m4399.operate.support.ToastUtils;

/**
 * Hands a file link that a page opens to the system, whose browser downloads it.
 */
public class Downloader implements DownloadListener {
    public void download(String url) {
        ToastUtils.startIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        // Only the URL is used; the user agent, mime type and length are ignored. The system
        // chooses the app that opens it.
        download(url);
    }
}
