/*
 * Mode 0 runs on the download thread. It reuses a cached APK whose SHA-256 matches; otherwise it
 * streams the file to a .part file while hashing it, then renames it into place. It then checks
 * the signer and posts UpdateReadyTask, while any failure deletes the partial file and posts
 * UpdateCheckTask mode 0. Other modes run on the UI thread: they record the update, show its
 * status and start the download.
 */
package app.webview;

import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import pl.koszu.webzar.MainActivity;
import pl.koszu.webzar.R;

public final class UpdateDownloadTask implements Runnable {
    public final UpdateManager owner;
    public final UpdateInfo update;
    public final int mode;

    public UpdateDownloadTask(UpdateManager owner, UpdateInfo update, int mode) { this.owner = owner; this.update = update; this.mode = mode; }
    @Override public void run() {
        if (mode == 0) {
        UpdateManager m = owner;
        MainActivity a = m.activity;
        File partFile = new File(a.getFilesDir(), "webzar-update.apk.part");
        File apk = new File(a.getFilesDir(), "webzar-update.apk"); try {
        // A previously saved APK is hashed first so a finished download is not fetched again. On a
        // hash mismatch, control falls through to a fresh download.
        if (apk.exists()) { MessageDigest d = MessageDigest.getInstance("SHA-256"); try (InputStream in = new FileInputStream(apk)) { byte[] buf = new byte[8192]; int n; while ((n = in.read(buf)) != -1) d.update(buf, 0, n); } if (UpdateManager.toHex(d.digest()).equals(update.sha256)) {
            if (!m.verifySignature(apk)) throw new SecurityException("Package or signer mismatch");
            a.runOnUiThread(new UpdateReadyTask(m, apk, update)); return; } }
        HttpURLConnection c = UpdateManager.openConnection(new URL(update.apkUrl)); try { if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + c.getResponseCode());
        // Size is counted while streaming and capped at 73,400,320 bytes (70 MiB), so an oversized
        // body stops mid-transfer instead of filling storage.
        MessageDigest d = MessageDigest.getInstance("SHA-256"); int total = 0; try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(partFile)) { byte[] buf = new byte[8192]; int n; while ((n = in.read(buf)) != -1) { total += n; if (total > 73_400_320) throw new SecurityException("Oversized APK"); d.update(buf, 0, n); out.write(buf, 0, n); } }
        // Bodies under 10,000 bytes are rejected even when the hash matches. The final file name
        // is produced only by a rename that happens after the hash check.
        if (total < 10_000 || !UpdateManager.toHex(d.digest()).equals(update.sha256)) throw new SecurityException("APK checksum mismatch"); if (!partFile.renameTo(apk)) throw new Exception("Cannot persist verified APK"); } finally { c.disconnect(); }
        if (!m.verifySignature(apk)) throw new SecurityException("Package or signer mismatch");
        a.runOnUiThread(new UpdateReadyTask(m, apk, update)); } catch (Exception e) { if (partFile.exists()) partFile.delete(); a.runOnUiThread(new UpdateCheckTask(m, 0)); }
        } else { UpdateManager m = owner; m.pendingUpdate = update; m.statusView.setVisibility(View.VISIBLE); m.statusView.setText(m.activity.getString(R.string.update_available, update.versionName)); m.startDownload(update); }
    }
}
