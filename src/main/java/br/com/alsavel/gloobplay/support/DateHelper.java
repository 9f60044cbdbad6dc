package br.com.alsavel.gloobplay.support;

/**
 * Date Helper Class
 */
public class DateHelper {

    /**
     * The format receives hours, minutes and seconds, in that order.
     */
    public static final String DEFAULT_TIME_FORMAT = "%d:%02d:%02d";

    public static String milisecondsToString(long time) {
        return milisecondsToString(time, DEFAULT_TIME_FORMAT);
    }


    /**
     * Convert milliseconds to string representing time
     *
     * @param time milliseconds
     * @param timeFormat format receiving hours, minutes and seconds
     * @return the formatted time
     */
    public static String milisecondsToString(long time, String timeFormat) {

        int seconds = (int) (time / 1000) % 60;
        int minutes = (int) ((time / (1000 * 60)) % 60);
        // Hours wrap at 24. For example, 90,061,000 ms (25 h 1 m 1 s) formats as "1:01:01".
        int hours = (int) ((time / (1000 * 60 * 60)) % 24);

        return String.format(timeFormat, hours, minutes, seconds);
    }

}
