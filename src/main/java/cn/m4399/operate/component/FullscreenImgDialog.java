package cn.m4399.operate.component;

import android.app.Activity;
import android.view.View;

import java.net.URI;

/**
 * Shows an image of a page over the whole screen; an image address relative to the page is taken
 * from the page's address.
 */
public class FullscreenImgDialog extends HtmlFullScreenDialog {
    public FullscreenImgDialog(Activity activity, String pageUrl, String imageUrl) {
        // A relative image is resolved against the page, e.g. page /news/p.html and image
        // img/1.png give /news/img/1.png.
        super(activity, URI.create(pageUrl).resolve(imageUrl).toString(), View.LAYER_TYPE_NONE, new Options());
    }
}
