/*
 * Supplies WebChromeClient behaviour for MainActivity. New windows get an off-screen WebView whose
 * client forwards the first URL. Page progress drives the progress bar. File inputs open the
 * system picker under request code 1001, with the page's callback kept in
 * activity.filePathCallback.
 */
package app.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import pl.koszu.webzar.MainActivity;

public final class BrowserChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public BrowserChromeClient(MainActivity a) { this.activity = a; }

    /**
     * The nested WebView is never added to a layout. It only serves as the transport target, so
     * the popup's navigation reaches BrowserWebViewClient type 1.
     */
    @Override public boolean onCreateWindow(WebView v, boolean dialog, boolean userGesture, Message result) { WebView nested = new WebView(activity); nested.setWebViewClient(new BrowserWebViewClient(this, 1)); ((WebView.WebViewTransport) result.obj).setWebView(nested); result.sendToTarget(); return true; }
    @Override public void onProgressChanged(WebView v, int p) { activity.progressBar.setProgress(p); activity.progressBar.setVisibility(p >= 100 ? View.GONE : View.VISIBLE); }
    @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> c, FileChooserParams params) {
        // An earlier unanswered callback is completed with null before being replaced, so that
        // file input is not left waiting forever.
        MainActivity a = activity; if (a.filePathCallback != null) a.filePathCallback.onReceiveValue(null); a.filePathCallback = c;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.addCategory(Intent.CATEGORY_OPENABLE);
        String[] accepted = params != null ? params.getAcceptTypes() : null;
        i.setType(accepted != null && accepted.length == 1 && accepted[0] != null && !accepted[0].isEmpty() ? accepted[0] : "*/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        // If no picker app exists, the callback is cleared and false is returned, telling WebView
        // that no chooser was shown.
        try { a.startActivityForResult(Intent.createChooser(i, "Wybierz plik"), 1001); return true; }
        catch (ActivityNotFoundException e) { a.filePathCallback = null; Toast.makeText(a, "Brak aplikacji do wyboru pliku.", Toast.LENGTH_LONG).show(); return false; }
    }
}
