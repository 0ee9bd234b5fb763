/*
 * The app's start: one screen with the panel's WebView, a toolbar, a bottom nav, progress and
 * error views and the update status line. The app.webview classes drive it through its public
 * members. Request code 1001 answers a page's file input, 1002 the storage permission for a
 * held download.
 */
package pl.koszu.webzar;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;

import app.webview.ActionClickListener;
import app.webview.BrowserChromeClient;
import app.webview.BrowserWebViewClient;
import app.webview.DownloadHandler;
import app.webview.UpdateCheckTask;
import app.webview.UpdateManager;

public class MainActivity extends Activity {
    public WebView webView;
    public ProgressBar progressBar;
    public View errorPanel;
    public ValueCallback<Uri[]> filePathCallback;
    /** The download held by DownloadHandler until startPendingDownload enqueues it. */
    public String downloadUrl, userAgent, contentDisposition, mimeType;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView); progressBar = findViewById(R.id.progressBar); errorPanel = findViewById(R.id.errorPanel);
        // Multiple windows make WebView call BrowserChromeClient.onCreateWindow for target=_blank
        // links and window.open.
        WebSettings s = webView.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setSupportMultipleWindows(true); s.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new BrowserWebViewClient(this, 0)); webView.setWebChromeClient(new BrowserChromeClient(this)); webView.setDownloadListener(new DownloadHandler(this));
        findViewById(R.id.navHome).setOnClickListener(new ActionClickListener(this, 1)); findViewById(R.id.navSms).setOnClickListener(new ActionClickListener(this, 2));
        findViewById(R.id.toolbarReload).setOnClickListener(new ActionClickListener(this, 3)); findViewById(R.id.errorRetry).setOnClickListener(new ActionClickListener(this, 0));
        // The manifest check needs the network, so it runs off the UI thread.
        new Thread(new UpdateCheckTask(new UpdateManager(this, findViewById(R.id.updateStatus)), 1), "webzar-update-check").start();
        loadHome();
    }

    public void loadHome() { webView.loadUrl("https://panel.webzar.example/"); }

    /** The rule the update check applies to the APK URL: HTTPS on panel.webzar.example, no user info. */
    public static boolean isTrustedUrl(String url) {
        try { URL u = new URL(url); return "https".equalsIgnoreCase(u.getProtocol()) && "panel.webzar.example".equalsIgnoreCase(u.getHost()) && u.getUserInfo() == null; }
        catch (Exception e) { return false; }
    }

    /** Returns false for a trusted URL, which the WebView loads itself; any other goes to another app. */
    public boolean handleUrl(String url) {
        if (isTrustedUrl(url)) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, "Brak aplikacji do otwarcia tego adresu.", Toast.LENGTH_LONG).show(); }
        return true;
    }

    public static void showError(MainActivity a, String message) {
        ((TextView) a.findViewById(R.id.errorText)).setText(message);
        a.errorPanel.setVisibility(View.VISIBLE); a.webView.setVisibility(View.GONE); a.progressBar.setVisibility(View.GONE);
    }

    public void startPendingDownload() {
        String name = URLUtil.guessFileName(downloadUrl, contentDisposition, mimeType);
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(downloadUrl));
        String cookies = CookieManager.getInstance().getCookie(downloadUrl); if (cookies != null) r.addRequestHeader("Cookie", cookies);
        r.addRequestHeader("User-Agent", userAgent); r.setMimeType(mimeType); r.setTitle(name);
        r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
        Toast.makeText(this, "Pobieranie pliku " + name, Toast.LENGTH_SHORT).show();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        if (code != 1002) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startPendingDownload();
        else Toast.makeText(this, "Bez zgody na zapis plik nie zostanie pobrany.", Toast.LENGTH_LONG).show();
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != 1001 || filePathCallback == null) return;
        Uri[] picked = null;
        if (result == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) { picked = new Uri[clip.getItemCount()]; for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri(); }
            else if (data.getData() != null) picked = new Uri[]{data.getData()};
        }
        filePathCallback.onReceiveValue(picked); filePathCallback = null;
    }
}
