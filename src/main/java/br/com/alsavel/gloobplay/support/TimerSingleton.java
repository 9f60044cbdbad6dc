/*
 * Keeps two process-wide timers. One lets a live dialog appear at most once per calendar day, and
 * only five minutes after setStartForDialog. The other measures paused time to decide when to
 * close the app after four hours. Only the shown day persists, via GloobPreferences.
 */
package br.com.alsavel.gloobplay.support;

import java.util.Calendar;

public class TimerSingleton {

    private static final long TIME_TO_SHOW_LIVE_DIALOG = 1000 * 60 * 5;
    private static final String LAST_DAY_DIALOG_WAS_SHOWN = TimerSingleton.class.getName() + "_LAST_DAY_DIALOG_WAS_SHOWN";
    private static final long TIME_FINISH_APP_AFTER_PAUSE = 1000 * 60 * 60 * 4; // 4 hours
    private long timePassed = 0;
    private long startTime = 0;

    //Pause time
    private long pauseStartTime = -1;

    private TimerSingleton() {
    }

    public static TimerSingleton getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void resetPauseTime() {
        pauseStartTime = -1;
    }

    public void savePauseTime() {
        pauseStartTime = System.currentTimeMillis();
    }

    public long getPauseTimePassed() {
        return timePassed;
    }

    public void setStartForDialog() {
        int value = GloobPreferences.getInstance().getInt(LAST_DAY_DIALOG_WAS_SHOWN);
        if (value == createYearDayValue()) {
            // Already shown today, so a zero start makes shouldShowLiveDialog turn true as soon as
            // the day changes.
            startTime = 0;
        } else {
            startTime = System.currentTimeMillis();
        }
    }

    public boolean shouldShowLiveDialog() {
        int value = GloobPreferences.getInstance().getInt(LAST_DAY_DIALOG_WAS_SHOWN);
        return (value != createYearDayValue()) && startTime + TIME_TO_SHOW_LIVE_DIALOG < System.currentTimeMillis();
    }

    public void setDialogShown() {
        GloobPreferences.getInstance().putInt(LAST_DAY_DIALOG_WAS_SHOWN, createYearDayValue());
    }

    private int createYearDayValue() {
        int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Day of year is at most 366, so year*1000 + day is unique per day; an unset preference
        // reads 0, which never matches.
        return (year * 1000) + dayOfYear;
    }

    public boolean validatePauseTimerNeedToClose() {
        boolean needToClose = false;
        if (pauseStartTime >= 0) {
            long timeNow = System.currentTimeMillis();
            // Kept for getPauseTimePassed, which returns the value from the last call here.
            timePassed = timeNow - pauseStartTime;
            if (timePassed >= TIME_FINISH_APP_AFTER_PAUSE) {
                needToClose = true;
            }
        }
        return needToClose;
    }

    private static class SingletonHolder {
        public static final TimerSingleton INSTANCE = new TimerSingleton();
    }
}
