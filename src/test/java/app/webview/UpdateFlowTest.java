/*
 * Runs the app's update flow end to end under Robolectric against ServedUrls. Each test builds
 * MainActivity, whose onCreate starts the check on a thread named webzar-update-check, then
 * settles that thread and the UI tasks it posts before asserting. The setup serves a manifest
 * offering version code 2 of pl.koszu.webzar and reports both the installed app and the saved
 * archive path as signed by key 1, so each test changes one input (APK body, manifest or archive
 * key) to reach its outcome.
 */
package app.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import pl.koszu.webzar.MainActivity;
import pl.koszu.webzar.R;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    /**
     * Both URLs pass MainActivity.isTrustedUrl: HTTPS on panel.webzar.example with no user info.
     * The APK also lies under /android/, which one invalid case below departs from.
     */
    static final String MANIFEST = "https://panel.webzar.example/android/version.json", APK = "https://panel.webzar.example/android/webzar-2.0.1.apk";
    static final String READY = "Wersja 2.0.1 jest gotowa. Dotknij, aby zainstalować.", RETRY = "Nie udało się pobrać aktualizacji. Dotknij, aby spróbować ponownie.";
    /**
     * 12,000 bytes set to (byte) i, so the values run 0 to 127, then -128 to -1, and repeat;
     * changing any one byte changes the SHA-256.
     */
    final byte[] apk = new byte[12_000];
    File saved, part; ShadowPackageManager pm; MainActivity a; TextView status; UpdateManager m;

    @Before public void serveManifestAndSignApp() throws Exception {
        // Only the manifest is served at first; the APK URL answers 404 unless a test puts the
        // body in itself.
        ServedUrls.install(); for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        Application app = RuntimeEnvironment.getApplication(); pm = shadowOf(app.getPackageManager());
        saved = new File(app.getFilesDir(), "webzar-update.apk"); part = new File(app.getFilesDir(), "webzar-update.apk.part");
        // The installed package and the archive both report the signature bytes {1, 7, 7}.
        // signArchive(2) later gives the archive a different signer.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy(1); signArchive(1);
        ServedUrls.bodies.put(MANIFEST, manifest("pl.koszu.webzar", 2, "2.0.1", APK, sha(apk)));
    }

    /**
     * Registers the package info that the package manager returns for the saved file's path, so a
     * signer check on the archive sees key without a real signed APK.
     */
    void signArchive(int key) { PackageInfo p = new PackageInfo(); p.packageName = "pl.koszu.webzar"; p.signingInfo = signedBy(key); pm.setPackageArchiveInfo(saved.getAbsolutePath(), p); }
    /**
     * Each key yields one signature with bytes {key, 7, 7}, so keys 1 and 2 give unequal
     * signatures.
     */
    static SigningInfo signedBy(int key) { SigningInfo s = new SigningInfo(); shadowOf(s).setSignatures(new Signature[]{new Signature(new byte[]{(byte) key, 7, 7})}); return s; }
    /**
     * Lower-case hex, zero-padded to 64 digits. BigInteger drops leading zero bytes, so a digest
     * starting 0x00 0x1f would print only 62 digits without the %064x padding.
     */
    static String sha(byte[] b) throws Exception { return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(b))); }
    /**
     * Builds the JSON by plain formatting with no escaping, so the arguments must not contain
     * quotes or backslashes.
     */
    static byte[] manifest(String pkg, int code, String name, String url, String sha) {
        return String.format("{\"packageName\":\"%s\",\"versionCode\":%d,\"versionName\":\"%s\",\"apkUrl\":\"%s\",\"sha256\":\"%s\"}", pkg, code, name, url, sha).getBytes(StandardCharsets.UTF_8);
    }

    /** Starts the app as Android does and runs the update flow that onCreate begins to its end. */
    void start() throws Exception {
        // setup() takes the activity through create, start and resume, so the check thread is
        // already running when settle is called.
        a = Robolectric.buildActivity(MainActivity.class).setup().get(); status = a.findViewById(R.id.updateStatus);
        // The UpdateManager is reached through the status line's ActionClickListener, whose target
        // field holds it.
        m = (UpdateManager) ((ActionClickListener) shadowOf(status).getOnClickListener()).target;
        ServedUrls.settle();
    }

    @Test public void checkFindsNewerBuildAndStartsItsDownload() throws Exception {
        start();
        // Version code 2 is expected to count as newer. The log shows the APK requested straight
        // after the manifest, even though it answers 404 here.
        assertEquals("2.0.1", m.pendingUpdate.versionName); assertEquals(sha(apk), m.pendingUpdate.sha256);
        assertEquals(List.of(MANIFEST, APK), ServedUrls.requests);
    }

    @Test public void checkIgnoresInvalidManifests() throws Exception {
        // With no manifest served, the check at start finds nothing, so the loop starts with no
        // pending update.
        ServedUrls.bodies.clear(); start(); String sha = sha(apk);
        // Copies a valid manifest into 16,385 bytes, which zero-extends it, then sets every byte
        // from offset 200 onward to a space.
        byte[] padded = Arrays.copyOf(manifest("pl.koszu.webzar", 2, "2.0.1", APK, sha), 16_385); Arrays.fill(padded, 200, padded.length, (byte) ' ');
        // The other cases each change one field: another package, version code 1, plain http,
        // another host, a path outside /android/, user info in the URL, a 63-digit hash, and
        // version name v2.
        for (byte[] bad : List.of(manifest("pl.inny", 2, "2.0.1", APK, sha), manifest("pl.koszu.webzar", 1, "2.0.1", APK, sha),
                manifest("pl.koszu.webzar", 2, "2.0.1", "http://panel.webzar.example/android/a.apk", sha), manifest("pl.koszu.webzar", 2, "2.0.1", "https://inny.example/android/a.apk", sha),
                manifest("pl.koszu.webzar", 2, "2.0.1", "https://panel.webzar.example/pliki/a.apk", sha), manifest("pl.koszu.webzar", 2, "2.0.1", "https://u@panel.webzar.example/android/a.apk", sha),
                manifest("pl.koszu.webzar", 2, "2.0.1", APK, sha.substring(1)), manifest("pl.koszu.webzar", 2, "v2", APK, sha), padded)) {
            // Calls run on the test thread instead of starting a named thread.
            ServedUrls.bodies.put(MANIFEST, bad); new UpdateCheckTask(m, 1).run();
            // The manifest text is the assertion message, so a failing case names itself.
            assertNull(new String(bad, StandardCharsets.UTF_8), m.pendingUpdate);
        }
        // No rejected manifest may show the status line or cause the APK to be fetched.
        assertEquals(View.GONE, status.getVisibility()); assertFalse(ServedUrls.requests.contains(APK));
        // Upper-case hex is accepted, and the stored hash must equal the lower-case form that sha
        // returns.
        ServedUrls.bodies.put(MANIFEST, manifest("pl.koszu.webzar", 2, "2.0.1", APK, sha.toUpperCase())); new UpdateCheckTask(m, 1).run();
        assertEquals(sha, m.pendingUpdate.sha256);
    }

    @Test public void downloadSavesVerifiedApkAndReusesIt() throws Exception {
        ServedUrls.bodies.put(APK, apk); start();
        // A verified download leaves the APK at saved and no .part file behind.
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath())); assertFalse(part.exists());
        assertEquals(saved, m.apkFile); assertEquals(READY, status.getText().toString());
        // Starting the same update again must send no request and keep READY, so the verified file
        // already on disk is reused.
        ServedUrls.requests.clear(); m.startDownload(m.pendingUpdate); ServedUrls.settle();
        assertEquals(Collections.emptyList(), ServedUrls.requests); assertEquals(READY, status.getText().toString());
    }

    @Test public void failedDownloadDeletesPartAndOffersRetry() throws Exception {
        // One changed byte breaks the hash, so the download started during start fails first.
        byte[] tampered = apk.clone(); tampered[0]++; ServedUrls.bodies.put(APK, tampered); start();
        // This 9,999-byte body is served with its own correct hash, yet the test expects it to
        // fail as well.
        byte[] small = Arrays.copyOf(apk, 9_999); ServedUrls.bodies.put(APK, small); m.startDownload(new UpdateInfo("2.0.1", APK, sha(small))); ServedUrls.settle();
        assertFalse(part.exists()); assertFalse(saved.exists()); assertEquals(RETRY, status.getText().toString());
        assertEquals("Nie udało się pobrać bezpiecznej aktualizacji.", ShadowToast.getTextOfLatestToast());
        // One toast for each failure so far: the tampered body and the short body.
        assertEquals(2, ShadowToast.shownToastCount());
        // The bytes are right now, but the archive reports key 2 while the app is signed with key
        // 1; the test expects this as a third failure.
        ServedUrls.bodies.put(APK, apk); signArchive(2); m.startDownload(m.pendingUpdate); ServedUrls.settle();
        assertNull(m.apkFile); assertEquals(RETRY, status.getText().toString()); assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test public void readyUpdateInstallsThroughContentUri() throws Exception {
        ServedUrls.bodies.put(APK, apk); start();
        // The first dialog appears once the download is ready.
        AlertDialog ready = ShadowAlertDialog.getLatestAlertDialog();
        ready.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ServedUrls.settle();
        // Confirming it leads to a second dialog rather than an install, because installs from
        // unknown sources are not yet allowed.
        AlertDialog allow = ShadowAlertDialog.getLatestAlertDialog(); assertNotSame(ready, allow);
        allow.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ServedUrls.settle();
        // Confirming the second dialog opens the system page that allows installs for this
        // package.
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction()); assertEquals("package:pl.koszu.webzar", settings.getDataString());
        // Once installs are allowed, a tap on the status line goes straight to the installer.
        pm.setCanRequestPackageInstalls(true); status.performClick();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction()); assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI must be readable through the content resolver and yield the saved bytes, which
        // UpdateApkProvider serves.
        try (InputStream in = a.getContentResolver().openInputStream(install.getData())) { assertArrayEquals(apk, in.readAllBytes()); }
    }

    @Test public void statusClickRetriesFailedDownloadOnce() throws Exception {
        // No APK body is served, so the download started at launch ends in RETRY.
        start(); assertEquals(RETRY, status.getText().toString());
        // Two taps before settling: the log must show only one further APK request.
        ServedUrls.bodies.put(APK, apk); status.performClick(); status.performClick(); ServedUrls.settle();
        assertEquals(List.of(MANIFEST, APK, APK), ServedUrls.requests); assertEquals(READY, status.getText().toString());
    }
}
