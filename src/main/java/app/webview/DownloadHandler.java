/*
 * Intercepts WebView downloads. URLs that fail MainActivity.isTrustedUrl go to handleUrl, while
 * trusted ones have their details stored on the activity and are either started at once or held
 * behind a storage permission request.
 */
package app.webview;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.DownloadListener;

import pl.koszu.webzar.MainActivity;

public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;
    public DownloadHandler(MainActivity a) { this.activity = a; }
    @Override public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        MainActivity a = this.activity;
        if (!MainActivity.isTrustedUrl(url)) { a.handleUrl(url); return; }
        // All four fields are stored before branching, because startPendingDownload depends on
        // them. On API 28 and below without write access, a permission request with code 1002 is
        // made instead of starting the download.
        a.downloadUrl = url; a.userAgent = userAgent; a.contentDisposition = contentDisposition; a.mimeType = mimeType;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && a.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
        } else a.startPendingDownload();
    }
}
