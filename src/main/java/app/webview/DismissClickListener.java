/*
 * Does nothing itself; the dialog closes on its own when the button is pressed.
 */
package app.webview;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override public void onClick(DialogInterface dialog, int which) {}
}
