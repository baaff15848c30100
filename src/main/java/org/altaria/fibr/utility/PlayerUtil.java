package org.altaria.fibr.utility;

import java.util.Locale;

/**
 * Formats media player positions for the recording timers.
 */
public class PlayerUtil {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour up. For example 65000 gives "1:05".
     */
    public static String milliSecondsToTimer(long milliseconds) {
        long hours = milliseconds / (1000 * 60 * 60);
        long minutes = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (milliseconds % (1000 * 60)) / 1000;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
