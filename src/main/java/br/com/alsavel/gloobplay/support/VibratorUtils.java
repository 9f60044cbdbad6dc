/*
 * Eager singleton that fetches the system Vibrator once at class load and forwards vibrate calls
 * with a duration in milliseconds.
 */
package br.com.alsavel.gloobplay.support;

import android.content.Context;
import android.os.Vibrator;

import br.com.alsavel.gloobplay.GloobApplication;

public class VibratorUtils {
    private Vibrator vibrator;

    private static VibratorUtils ourInstance = new VibratorUtils();

    public static VibratorUtils getInstance() {
        return ourInstance;
    }

    private VibratorUtils() {
        vibrator = (Vibrator) GloobApplication.application().getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void vibrate(long milliseconds) {
        vibrator.vibrate(milliseconds);
    }
}
