/*
 * Dispatches a click to one of five actions chosen by an integer code. Codes 0 to 3 steer the
 * activity's WebView, and any other code drives the update flow on an UpdateManager target.
 */
package app.webview;

import android.view.View;

import pl.koszu.webzar.MainActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int clickAction;
    public final Object target;

    public ActionClickListener(Object target, int action) { this.target = target; this.clickAction = action; }

    /**
     * The target's runtime type must match the code. Codes 0 to 3 cast it to MainActivity and all
     * others to UpdateManager, so a mismatch throws ClassCastException. The update branch installs
     * an APK that already exists as a file; otherwise it starts downloading the pending update,
     * but only if no download is running.
     */
    @Override public void onClick(View v) {
        if (clickAction == 0) ((MainActivity) target).loadHome();
        else if (clickAction == 1) ((MainActivity) target).webView.loadUrl("https://panel.webzar.example/dashboard.php");
        else if (clickAction == 2) ((MainActivity) target).webView.loadUrl("https://panel.webzar.example/sms.php");
        else if (clickAction == 3) ((MainActivity) target).webView.reload();
        else { UpdateManager m = (UpdateManager) target; if (m.apkFile != null && m.apkFile.isFile()) m.installUpdate(); else if (m.pendingUpdate != null && !m.downloading) m.startDownload(m.pendingUpdate); }
    }
}
