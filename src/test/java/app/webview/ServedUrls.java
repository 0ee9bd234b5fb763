/*
 * Test double for the panel's HTTPS server: every https URL the code opens is answered from
 * bodies (200) or with 404, and logged in requests, so no test reaches a real host.
 */
package app.webview;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ServedUrls {
    public static final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static boolean installed;

    /** Waits out the update threads an earlier test left, then starts with nothing served. */
    public static synchronized void install() throws InterruptedException {
        joinUpdateThreads(); bodies.clear(); requests.clear();
        if (installed) return; installed = true;
        URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) {
                requests.add(u.toString()); return new HttpURLConnection(u) {
                    @Override public void connect() {}
                    @Override public void disconnect() {}
                    @Override public boolean usingProxy() { return false; }
                    @Override public int getResponseCode() { return bodies.containsKey(url.toString()) ? 200 : 404; }
                    @Override public InputStream getInputStream() { return new ByteArrayInputStream(bodies.get(url.toString())); }
                };
            }
        });
    }

    private static boolean joinUpdateThreads() throws InterruptedException {
        boolean any = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("webzar-update")) { t.join(); any = true; }
        return any;
    }

    /** Runs the update flow to its end: joins its threads and the tasks they post to the UI thread. */
    public static void settle() throws InterruptedException {
        while (joinUpdateThreads() || !shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).idle();
    }
}
