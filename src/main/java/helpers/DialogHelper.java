/*
 * Static helper with no state: each call builds a fresh dialog on the given context and shows it
 * at once, and the cancelable flag decides whether back or outside taps may dismiss it.
 */
package helpers;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows simple message dialogs.
 */
public class DialogHelper {

    /**
     * Shows an AlertDialog with the given title and message and an OK button that closes it.
     */
    public static void showDialog(Context context, String title, String message, boolean cancelable) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
