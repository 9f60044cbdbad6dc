package com.selvoro.player.util;

import android.app.AlertDialog;
import android.content.Context;

public final class AlertHelper {

    /**
     * The context in which to show the alert popup.
     */
    private Context context;

    /**
     * Creates an alert helper on the given context.
     *
     * @param context the context in which to show the alert popup.
     */
    public AlertHelper(Context context) {
        this.context = context;
    }

    /**
     * Shows an alert popup with the given message and button text.
     *
     * @param message the message on the alert popup.
     * @param button the text on the button.
     */
    public final void showAlert(String message, String button) {
        // A null context makes this a silent no-op instead of an exception.
        if (context != null) {
            // Not cancelable, so only the button closes it; the null listener means the button
            // just dismisses the dialog.
            new AlertDialog.Builder(context).setMessage(message)
                    .setPositiveButton(button, null)
                    .setCancelable(false).show();
        }
    }

}
