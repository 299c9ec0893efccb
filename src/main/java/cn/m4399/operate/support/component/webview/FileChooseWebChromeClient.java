/*
 * Connects page file inputs to a system file picker launched from an HtmlFragment. On Lollipop and
 * later, onShowFileChooser keeps the WebView's multi-file callback and starts the intent built
 * from the page's chooser parameters. On older versions, openFileChooser keeps a single-file
 * callback and starts an image chooser. The fragment must forward its onActivityResult here, where
 * the matching request code delivers the picked Uris, or null, and clears the stored callback.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.support.ToastUtils;
import cn.m4399.operate.support.DisplayUtils;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * FileChooseWebChromeClient performs file upload into web page.
 */
@Keep
public class FileChooseWebChromeClient extends AlWebView.AlWebChromeClient {
    /**
     * Request code for the single-file path used below Lollipop.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 2;
    /**
     * Request code for the multi-file path used on Lollipop and later.
     */
    private static final int REQUEST_SELECT_FILE = 100;
    private final HtmlFragment htmlFragment;

    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageArray;

    public FileChooseWebChromeClient(HtmlFragment htmlFragment, AlWebView alWebView) {
        super(alWebView);
        this.htmlFragment = htmlFragment;
    }

    private boolean tryMiuiFileChooser(Intent intent) {
        try {
            intent.setPackage("com.android.fileexplorer");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // A request that is still waiting gets null first, so the WebView does not keep waiting on
        // the earlier request when a new one starts.
        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
        }

        uploadMessageArray = filePathCallback;

        try {
            htmlFragment.startActivityForResult(fileChooserParams.createIntent(), REQUEST_SELECT_FILE);
            return true;
        } catch (ActivityNotFoundException e) {
            // Returning false after clearing the callback tells the WebView that no chooser was
            // shown.
            uploadMessageArray = null;
            ToastUtils.show(DisplayUtils.stringId("m4399_webview_show_file_chooser_failed"));
            return false;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        uploadMessage = callback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        htmlFragment.startActivityForResult(
                Intent.createChooser(intent, "File Browser"),
                FILE_CHOOSER_RESULT_CODE);
    }

    protected void openFileChooser(ValueCallback<Uri> callback) {
        uploadMessage = callback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        htmlFragment.startActivityForResult(
                Intent.createChooser(intent, "File Chooser"),
                FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * @param resultCode -1 means file chosen OK, 0 means cancelled
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The branch is chosen by SDK level, so only the callback stored on that path can be
        // answered. Both branches clear the callback after delivering, so each request is answered
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != REQUEST_SELECT_FILE || uploadMessageArray == null) {
                return;
            }

            // Turns the result intent into the picked Uris, giving null when the picker was
            // cancelled.
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);

            uploadMessageArray.onReceiveValue(results);
            uploadMessageArray = null;
        } else {
            if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessage == null) {
                return;
            }

            Uri result = null;

            // Cancelled picks or empty data deliver null to the page.
            if (data != null && resultCode == Activity.RESULT_OK) {
                result = data.getData();
            }

            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }
}
