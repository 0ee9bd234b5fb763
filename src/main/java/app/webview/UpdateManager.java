/*
 * Holds the shared state of the update flow and its entry points. startDownload runs
 * UpdateDownloadTask mode 0 on a new thread. Results come back to the UI thread as UpdateReadyTask
 * or UpdateCheckTask, and installUpdate hands the saved APK to the system installer. The
 * downloading, pendingUpdate and apkFile fields are read and written by those tasks and by the
 * status view's click handler. verifySignature and the static helpers serve the worker tasks.
 */
package app.webview;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import pl.koszu.webzar.MainActivity;
import pl.koszu.webzar.R;

/** Downloads, verifies and installs APK updates. */
public final class UpdateManager {
    public final MainActivity activity;
    public final TextView statusView;
    /**
     * Set by startDownload and cleared by UpdateReadyTask or the failure path of UpdateCheckTask.
     * While it is true, new download requests are ignored.
     */
    public volatile boolean downloading;
    /**
     * Most recent update found by the manifest check, kept so a status click can retry its
     * download.
     */
    public UpdateInfo pendingUpdate;
    /**
     * Assigned only by UpdateReadyTask, after the hash and signer checks have passed.
     */
    public File apkFile;

    public UpdateManager(MainActivity activity, TextView statusView) {
        this.activity = activity;
        this.statusView = statusView;
        // Action 4 routes status clicks to install-or-retry.
        statusView.setOnClickListener(new ActionClickListener(this, 4));
    }

    public static HttpURLConnection openConnection(URL url) throws java.io.IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx reply surfaces as a non-200 code and the callers
        // stop instead of being sent to another host.
        c.setConnectTimeout(8_000); c.setReadTimeout(15_000); c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Cache-Control", "no-cache"); c.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive");
        return c;
    }

    public static String toHex(byte[] bytes) {
        char[] hex = "0123456789abcdef".toCharArray(), out = new char[bytes.length * 2];
        // Each byte becomes two lowercase hex digits, high nibble first. For example, 0x3F gives
        // 3f, so a 32-byte SHA-256 digest gives the 64 characters the manifest hash is compared
        // with.
        for (int i = 0; i < bytes.length; i++) { int v = bytes[i] & 0xff; out[i * 2] = hex[v >>> 4]; out[i * 2 + 1] = hex[v & 0xf]; }
        return new String(out);
    }

    public void startDownload(UpdateInfo update) {
        // The flag is checked and set in one step before the thread starts. Both callers run on
        // the UI thread, so repeated taps cannot launch parallel downloads.
        if (downloading) return; downloading = true; statusView.setVisibility(View.VISIBLE); statusView.setText(R.string.update_downloading);
        new Thread(new UpdateDownloadTask(this, update, 0), "webzar-update-download").start();
    }
    public void installUpdate() { MainActivity a = activity; File apk = apkFile;
        if (apk == null || !apk.isFile()) return;
        // Without permission to install unknown apps, nothing is installed now. The user is
        // instead offered the settings screen through InstallPromptListener action 1.
        try { if (!a.getPackageManager().canRequestPackageInstalls()) { new AlertDialog.Builder(a).setTitle("Zezwól na aktualizację").setMessage("Android wymaga jednorazowego zezwolenia na instalację aktualizacji z WEBZAR.").setNegativeButton("Anuluj", new DismissClickListener()).setPositiveButton("Ustawienia", new InstallPromptListener(this, 1)).show(); return; }
            // The installer receives a fixed content URI with a temporary read grant, not a file
            // path. The URI does not encode apkFile itself.
            Uri uri = Uri.parse("content://app.example.webzar.updates/apk"); Intent i = new Intent(Intent.ACTION_VIEW); i.setDataAndType(uri, "application/vnd.android.package-archive"); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); a.startActivity(i); }
        catch (Exception e) { Toast.makeText(a, "Nie można otworzyć instalatora Androida.", Toast.LENGTH_LONG).show(); }
    }

    public boolean verifySignature(File apk) {
        MainActivity a = activity;
        try {
            // API 28 and later request signing certificates; older versions request the legacy
            // signature array.
            PackageManager pm = a.getPackageManager(); int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo update = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags), current = pm.getPackageInfo(a.getPackageName(), flags);
            if (update == null || !a.getPackageName().equals(update.packageName)) return false;
            Signature[] u = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? update.signingInfo == null ? null : update.signingInfo.getApkContentsSigners() : update.signatures;
            Signature[] c = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? current.signingInfo == null ? null : current.signingInfo.getApkContentsSigners() : current.signatures;
            // The signer lists must match in length, order and every byte. Missing package info,
            // missing signing data or any exception counts as a mismatch.
            if (u == null || c == null || u.length != c.length) return false;
            for (int i = 0; i < c.length; i++) if (!Arrays.equals(c[i].toByteArray(), u[i].toByteArray())) return false;
            return true;
        } catch (Exception e) { return false; }
    }

}
