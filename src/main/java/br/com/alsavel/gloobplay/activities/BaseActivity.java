package br.com.alsavel.gloobplay.activities;

import android.support.v4.app.FragmentActivity;

import br.com.alsavel.gloobplay.support.TimerSingleton;

/**
 * Base of every screen. Leaving a screen records the pause time, and coming back to any screen
 * clears it, so only an app left in the background for the time TimerSingleton names (4 hours) is
 * closed when it returns.
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onPause() {
        super.onPause();
        TimerSingleton.getInstance().savePauseTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean needToClose = TimerSingleton.getInstance().validatePauseTimerNeedToClose();
        TimerSingleton.getInstance().resetPauseTime();
        if (needToClose) {
            finishAffinity();
        }
    }
}
