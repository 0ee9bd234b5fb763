/*
 * Dialog button handler with two actions. Action 0 installs the downloaded APK. Any other value
 * opens the system screen where the user can allow this app to install unknown packages.
 */
package app.webview;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import pl.koszu.webzar.MainActivity;

public final class InstallPromptListener implements DialogInterface.OnClickListener {
    public final UpdateManager owner;
    public final int promptAction;

    public InstallPromptListener(UpdateManager owner, int promptAction) { this.owner = owner; this.promptAction = promptAction; }
    /**
     * The package: URI opens that settings screen on this app's own entry.
     */
    @Override public void onClick(DialogInterface d, int w) { if (promptAction == 0) owner.installUpdate(); else { MainActivity a = owner.activity; Uri uri = Uri.parse("package:" + a.getPackageName()); a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)); } }
}
