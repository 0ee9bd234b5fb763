/*
 * Runnable with two modes. Mode 0 is posted to the UI thread after a failed download; it resets
 * the downloading flag and status text and shows a toast. Any other mode fetches the update
 * manifest over the network, so it must run off the UI thread. It validates the manifest and, for
 * a newer build, posts UpdateDownloadTask mode 1 to the UI thread. Every network error, parse
 * error or rejected field ends silently without touching UpdateManager.
 */
package app.webview;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

import pl.koszu.webzar.MainActivity;
import pl.koszu.webzar.R;

public final class UpdateCheckTask implements Runnable {
    public final UpdateManager owner;
    public final int mode;

    public UpdateCheckTask(UpdateManager owner, int mode) { this.owner = owner; this.mode = mode; }
    @Override public void run() {
        if (mode == 0) {
            UpdateManager m = owner;
            m.downloading = false; m.statusView.setText(R.string.update_retry);
            Toast.makeText(m.activity, "Nie udało się pobrać bezpiecznej aktualizacji.", Toast.LENGTH_LONG).show();
            return;
        }
        UpdateManager m = owner; MainActivity a = m.activity;
        try {
            HttpURLConnection c = UpdateManager.openConnection(new URL("https://panel.webzar.example/android/version.json"));
            try {
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[4096]; int n;
                    // The manifest is capped at 16,384 bytes. Any read that would push the
                    // buffered total past that throws, and the outer catch swallows the exception.
                    while ((n = in.read(buf)) != -1) { if (out.size() + n > 16_384) throw new SecurityException("Too large manifest"); out.write(buf, 0, n); }
                }
                JSONObject manifest = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                // The manifest is ignored unless it names this app's own package.
                if (!a.getPackageName().equals(manifest.optString("packageName"))) return;
                int code = manifest.optInt("versionCode", 0);
                PackageInfo p = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
                // API 28 and later truncate the long version code to int; older APIs use the int
                // field. A missing manifest versionCode becomes 0, so the update is skipped unless
                // the installed code is negative.
                int current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) p.getLongVersionCode() : p.versionCode;
                if (code <= current) return;
                String name = manifest.optString("versionName", ""), apkUrl = manifest.optString("apkUrl", "");
                String sha = manifest.optString("sha256", "").toLowerCase(Locale.ROOT);
                URL apkLocation = new URL(apkUrl);
                // The APK URL must use HTTPS on panel.webzar.example, have a path under /android/,
                // and carry no user info. The hash must be exactly 64 hex digits after
                // lowercasing. The version name must be a digit followed by at most 31 letters,
                // digits, dots, underscores or hyphens. For example, 2.1.0 passes and v2 fails.
                if (!"https".equalsIgnoreCase(apkLocation.getProtocol()) || !"panel.webzar.example".equalsIgnoreCase(apkLocation.getHost()) || !apkLocation.getPath().startsWith("/android/") || apkLocation.getUserInfo() != null || !sha.matches("[0-9a-f]{64}") || !name.matches("[0-9][a-zA-Z0-9._-]{0,31}")) return;
                UpdateInfo update = new UpdateInfo(name, apkUrl, sha);
                // Posted to the UI thread because mode 1 updates statusView and starts the
                // download.
                a.runOnUiThread(new UpdateDownloadTask(m, update, 1));
            } finally { c.disconnect(); }
        } catch (Exception ignored) {}
    }
}
