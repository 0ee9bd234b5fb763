/*
 * Drives MainActivity under Robolectric through the WebViewClient, WebChromeClient and
 * DownloadListener installed on its WebView, and through its buttons and result callbacks. The
 * tests cover page loading, the nav state and subtitle, routing of trusted and other links, the
 * error panel, popups, the file chooser and downloads. Each test starts a fresh activity after
 * ServedUrls.install, so the update check that onCreate starts is answered by the fake server and
 * never reaches a real host.
 */
package pl.koszu.webzar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.webview.ServedUrls;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String PANEL = "https://panel.webzar.example/";
    MainActivity a; ShadowWebView web; WebViewClient client; WebChromeClient chrome;

    @Before public void start() throws Exception {
        // Must run before the activity is built, because onCreate starts the update thread and its
        // HTTPS request at once.
        ServedUrls.install();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The clients are read back from the shadow, so the tests call the same objects that
        // onCreate installed.
        web = shadowOf(a.webView); client = web.getWebViewClient(); chrome = web.getWebChromeClient();
    }

    /**
     * Reads a TextView's text by id.
     */
    String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    /**
     * Reads a TextView's current text colour by id.
     */
    int color(int id) { return ((TextView) a.findViewById(id)).getCurrentTextColor(); }

    /**
     * A minimal request: only the URL and the main-frame flag vary. It is always a GET with a
     * gesture and no redirect.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void startShowsHomeAndSubtitle() {
        // loadHome runs last in onCreate, so the panel root is the last URL loaded.
        assertEquals(PANEL, web.getLastLoadedUrl());
        assertEquals("Zarządzanie ogrodem", text(R.id.toolbarSubtitle));
    }

    @Test public void navAndToolbarActionsLoadTheirPages() {
        // Home loads dashboard.php, while the error panel's retry calls loadHome and loads the
        // root.
        a.findViewById(R.id.navSms).performClick(); assertEquals(PANEL + "sms.php", web.getLastLoadedUrl());
        a.findViewById(R.id.navHome).performClick(); assertEquals(PANEL + "dashboard.php", web.getLastLoadedUrl());
        a.findViewById(R.id.errorRetry).performClick(); assertEquals(PANEL, web.getLastLoadedUrl());
        // Reload reloads the current page instead of loading a URL, so it is checked by the number
        // of reload calls.
        a.findViewById(R.id.toolbarReload).performClick(); assertEquals(1, web.getReloadInvocations());
    }

    @Test public void finishedPageSetsNavAndProgressDrivesBar() {
        // The query string does not stop the SMS page from being recognised.
        client.onPageFinished(a.webView, PANEL + "sms.php?x=1");
        // The item for the finished page takes 0xFF0B5CAC and the other takes 0xFF52647D; the next
        // call checks that they swap.
        assertEquals(0xFF0B5CAC, color(R.id.navSms)); assertEquals(0xFF52647D, color(R.id.navHome));
        assertEquals("Wiadomości do działkowiczów", text(R.id.toolbarSubtitle));
        client.onPageFinished(a.webView, PANEL + "dashboard.php");
        assertEquals(0xFF52647D, color(R.id.navSms)); assertEquals(0xFF0B5CAC, color(R.id.navHome));
        assertEquals("Zarządzanie ogrodem", text(R.id.toolbarSubtitle));
        // Progress below 100 shows the bar and sets its value; 100 hides it.
        chrome.onProgressChanged(a.webView, 40);
        assertEquals(40, a.progressBar.getProgress()); assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        chrome.onProgressChanged(a.webView, 100); assertEquals(View.GONE, a.progressBar.getVisibility());
    }

    @Test public void trustedLinkStaysOtherLeavesThroughActionView() {
        ShadowActivity s = shadowOf(a);
        // Host comparison ignores case (isTrustedUrl uses equalsIgnoreCase), so the upper-case
        // host still loads in the WebView and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, request("https://PANEL.webzar.example/sms.php", true)));
        assertNull(s.getNextStartedActivity());
        // Each URL breaks one clause of isTrustedUrl: tel: makes the URL constructor throw, http
        // fails the protocol check, user@ gives user info, and the longer host is not equal to
        // panel.webzar.example.
        for (String url : new String[]{"tel:123456789", "http://panel.webzar.example/", "https://user@panel.webzar.example/", "https://panel.webzar.example.evil.example/"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(a.webView, request(url, true)));
            // The URL must leave unchanged as the data of an ACTION_VIEW intent.
            Intent i = s.getNextStartedActivity(); assertEquals(Intent.ACTION_VIEW, i.getAction()); assertEquals(url, i.getDataString());
        }
    }

    @Test public void mainFrameFailuresShowErrorPanelOthersDoNot() {
        // A subresource failure and a main-frame 404 both leave the panel hidden, while the 503
        // below shows it.
        client.onReceivedError(a.webView, request(PANEL + "logo.png", false), null);
        client.onReceivedHttpError(a.webView, request(PANEL + "brak", true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(View.GONE, a.errorPanel.getVisibility());
        client.onReceivedError(a.webView, request(PANEL, true), null);
        assertEquals(View.VISIBLE, a.errorPanel.getVisibility()); assertEquals(View.GONE, a.webView.getVisibility());
        // A new page start hides the panel and shows the WebView again; each case below starts
        // from that state.
        client.onPageStarted(a.webView, PANEL, null);
        assertEquals(View.GONE, a.errorPanel.getVisibility()); assertEquals(View.VISIBLE, a.webView.getVisibility());
        client.onReceivedHttpError(a.webView, request(PANEL, true), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        // The message ends with the status code, here 503 followed by a full stop.
        assertEquals(View.VISIBLE, a.errorPanel.getVisibility()); assertTrue(text(R.id.errorText).endsWith("503."));
        client.onPageStarted(a.webView, PANEL, null);
        SslErrorHandler h = Shadow.newInstanceOf(SslErrorHandler.class);
        // An SSL error must cancel the handler, so the load is not continued, and must show the
        // error panel.
        client.onReceivedSslError(a.webView, h, null);
        assertTrue(shadowOf(h).wasCancelCalled()); assertEquals(View.VISIBLE, a.errorPanel.getVisibility());
    }

    @Test public void popupForwardsItsFirstUrl() {
        WebView.WebViewTransport t = a.webView.new WebViewTransport();
        // The transport travels in the Message, as WebView hands it to onCreateWindow; returning
        // true means the popup WebView has been set in it.
        assertTrue(chrome.onCreateWindow(a.webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, t)));
        WebView popup = t.getWebView();
        // The popup's client intercepts its first navigation and returns true, and the main
        // WebView loads that URL instead.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(PANEL + "druk.php", true)));
        assertEquals(PANEL + "druk.php", web.getLastLoadedUrl());
    }

    @Test public void pickedFilesReachTheCallbackAndSecondRequestCancelsFirst() {
        List<String> got = new ArrayList<>();
        chrome.onShowFileChooser(a.webView, v -> got.add("first " + Arrays.toString(v)), null);
        // A second request while one is pending must first answer the earlier callback with null,
        // so the page is not left waiting.
        chrome.onShowFileChooser(a.webView, v -> got.add("second " + Arrays.toString(v)), null);
        assertEquals(List.of("first null"), got);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1001, picker.requestCode);
        // A single pick arrives through setData; onActivityResult finds no ClipData and wraps it
        // in a one-element array.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pliki/1")));
        assertEquals("second [content://pliki/1]", got.get(1));
        chrome.onShowFileChooser(a.webView, v -> got.add("third " + Arrays.toString(v)), null);
        // Several picks arrive as ClipData, which onActivityResult reads in order even though the
        // data field is empty.
        Intent several = new Intent(); ClipData clip = ClipData.newRawUri("", Uri.parse("content://pliki/2")); clip.addItem(new ClipData.Item(Uri.parse("content://pliki/3"))); several.setClipData(clip);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, several);
        assertEquals("third [content://pliki/2, content://pliki/3]", got.get(2));
        // The callback is cleared after each answer, so a later result with code 1001 is ignored.
        assertNull(a.filePathCallback);
    }

    @Test public void trustedDownloadIsEnqueuedOtherLeavesThroughHandleUrl() {
        DownloadListener d = web.getDownloadListener();
        // The cookie is set for the panel so the enqueued request can be checked for it below.
        CookieManager.getInstance().setCookie(PANEL, "sesja=abc");
        // A trusted URL is enqueued at once here; the file name comes from the Content-Disposition
        // header through URLUtil.guessFileName.
        d.onDownloadStart(PANEL + "pliki/raport?id=7", "WebZarUA", "attachment; filename=\"raport.pdf\"", "application/pdf", 1234);
        DownloadManager manager = (DownloadManager) a.getSystemService(Activity.DOWNLOAD_SERVICE); ShadowDownloadManager dm = shadowOf(manager);
        assertEquals(1, dm.getRequestCount());
        Cursor c = manager.query(new DownloadManager.Query()); c.moveToFirst();
        // The request is found through the ID column of the DownloadManager query.
        ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))));
        assertEquals(PANEL + "pliki/raport?id=7", r.getUri().toString()); assertEquals("application/pdf", r.getMimeType());
        assertTrue(r.getDestination().toString().endsWith("/raport.pdf"));
        // Cookie and User-Agent are sent as request headers because DownloadManager fetches the
        // file outside the WebView's session.
        assertTrue(r.getRequestHeaders().toString().contains("sesja=abc")); assertTrue(r.getRequestHeaders().toString().contains("WebZarUA"));
        // Code 1002 with a denial enqueues nothing and shows a toast; the same happens for an
        // empty results array.
        a.onRequestPermissionsResult(1002, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, dm.getRequestCount()); assertNotNull(ShadowToast.getTextOfLatestToast());
        // A grant calls startPendingDownload with the fields held from the first download, so the
        // same file is enqueued again.
        a.onRequestPermissionsResult(1002, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, dm.getRequestCount());
        // Another host is not enqueued; it leaves through handleUrl as an ACTION_VIEW intent
        // carrying the URL.
        d.onDownloadStart("https://inny.example/plik.pdf", "WebZarUA", null, "application/pdf", 10);
        assertEquals(2, dm.getRequestCount()); assertEquals("https://inny.example/plik.pdf", shadowOf(a).getNextStartedActivity().getDataString());
    }
}
