/*
 * Runs on the UI thread once a verified APK exists. It stores the file on UpdateManager, clears
 * the downloading flag and updates the status text. Unless the activity is finishing, it then asks
 * whether to install now or later.
 */
package app.webview;

import android.app.AlertDialog;

import java.io.File;

import pl.koszu.webzar.R;

public final class UpdateReadyTask implements Runnable {
    public final UpdateManager owner;
    public final File apkFile;
    public final UpdateInfo update;

    public UpdateReadyTask(UpdateManager owner, File apkFile, UpdateInfo update) { this.owner = owner; this.apkFile = apkFile; this.update = update; }
    @Override public void run() {
        UpdateManager m = owner; m.apkFile = apkFile; m.downloading = false; m.statusView.setText(m.activity.getString(R.string.update_install, update.versionName));
        // The isFinishing check avoids showing a dialog on an activity that is closing.
        if (!m.activity.isFinishing()) new AlertDialog.Builder(m.activity).setTitle("Nowa wersja WEBZAR " + update.versionName).setMessage("Aktualizacja została automatycznie pobrana i zweryfikowana. Android wymaga potwierdzenia instalacji.").setNegativeButton("Później", new DismissClickListener()).setPositiveButton("Zainstaluj", new InstallPromptListener(m, 0)).show();
    }
}
