package br.com.alsavel.gloobplay.support.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Spinner dialog in the given theme with the app's loading message.
 */
public class GloobProgressDialog extends ProgressDialog {

    public GloobProgressDialog(Context context, int theme) {
        super(context, theme);
        setIndeterminate(true);
        setMessage("Carregando...");
    }
}
