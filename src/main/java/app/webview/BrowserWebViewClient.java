/*
 * Plays one of two roles, chosen by clientType. Type 0 drives the main MainActivity WebView: it
 * toggles the progress and error views and routes navigation through handleUrl. Type 1 belongs to
 * a popup WebView created by BrowserChromeClient, and its target is that chrome client. Popups
 * never show pages; their first navigation is forwarded and the popup is torn down. Any non-zero
 * type uses the default WebViewClient behaviour for page and error callbacks.
 */
package app.webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import pl.koszu.webzar.MainActivity;
import pl.koszu.webzar.R;

public final class BrowserWebViewClient extends WebViewClient {
    /**
     * Either a MainActivity (type 0) or a BrowserChromeClient (any other type). Each method casts
     * it according to clientType.
     */
    public final Object target;
    public final int clientType;

    public BrowserWebViewClient(Object target, int clientType) { this.target = target; this.clientType = clientType; }

    @Override public void onPageStarted(WebView v, String url, Bitmap favicon) {
        // Making the WebView visible and hiding the error panel at every load start clears an
        // error panel left by an earlier failure.
        if (clientType == 0) { MainActivity a = (MainActivity) target; a.progressBar.setVisibility(View.VISIBLE); a.errorPanel.setVisibility(View.GONE); a.webView.setVisibility(View.VISIBLE); }
        else super.onPageStarted(v, url, favicon);
    }

    @Override public void onPageFinished(WebView v, String url) {
        if (clientType == 0) {
            // Cookies are flushed after each finished page so session state reaches persistent
            // storage. The page counts as the SMS view whenever its URL contains /sms.php. For
            // example, …/sms.php?x=1 highlights navSms and dims navHome, and any other URL does
            // the reverse.
            MainActivity a = (MainActivity) target; a.progressBar.setVisibility(View.GONE); CookieManager.getInstance().flush(); boolean sms = url != null && url.contains("/sms.php");
            ((TextView) a.findViewById(R.id.navHome)).setTextColor(sms ? 0xFF52647D : 0xFF0B5CAC); ((TextView) a.findViewById(R.id.navSms)).setTextColor(sms ? 0xFF0B5CAC : 0xFF52647D);
            ((TextView) a.findViewById(R.id.toolbarSubtitle)).setText(sms ? "Wiadomości do działkowiczów" : "Zarządzanie ogrodem");
        } else super.onPageFinished(v, url);
    }

    // Popup windows hand their URL to the main WebView (or out of the app) and are then destroyed.
    @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
        // handleUrl's result is returned as is, so true stops the main WebView from loading the
        // URL itself.
        if (clientType == 0) return ((MainActivity) target).handleUrl(url);
        MainActivity a = ((BrowserChromeClient) target).activity;
        // A null or empty URL is dropped without loading anything. Returning true after destroy
        // means the popup never renders content.
        if (url != null && !url.isEmpty()) { if (MainActivity.isTrustedUrl(url)) a.webView.loadUrl(url); else a.handleUrl(url); }
        v.destroy(); return true;
    }

    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        // Same routing as the String overload, for API levels that pass a WebResourceRequest.
        String url = r.getUrl().toString();
        if (clientType == 0) return ((MainActivity) target).handleUrl(url);
        MainActivity a = ((BrowserChromeClient) target).activity;
        if (url != null && !url.isEmpty()) { if (MainActivity.isTrustedUrl(url)) a.webView.loadUrl(url); else a.handleUrl(url); }
        v.destroy(); return true;
    }

    @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        // Only main-frame failures show the error panel. A failed subresource such as an image is
        // ignored, so a partly loaded page stays visible.
        if (clientType == 0) { if (r.isForMainFrame()) MainActivity.showError((MainActivity) target, "Nie udało się połączyć z WebZar. Sprawdź połączenie z Internetem."); }
        else super.onReceivedError(v, r, e);
    }

    @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) {
        // Only main-frame status codes of 500 and above count as failures. For example, a 404
        // still renders the server's own page, while a 503 shows the message ending in 503.
        if (clientType == 0) { if (r.isForMainFrame() && e.getStatusCode() >= 500) { MainActivity.showError((MainActivity) target, "Serwer WebZar zwrócił błąd " + e.getStatusCode() + "."); } }
        else super.onReceivedHttpError(v, r, e);
    }

    @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
        // cancel() refuses the certificate, so the load stops instead of proceeding, and the error
        // panel then explains why.
        if (clientType == 0) { h.cancel(); MainActivity.showError((MainActivity) target, "Błąd certyfikatu SSL. Połączenie zostało przerwane."); }
        else super.onReceivedSslError(v, h, e);
    }
}
