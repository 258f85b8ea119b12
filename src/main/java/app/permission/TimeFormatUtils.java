/*
 * Formats a count of seconds as mm:ss below one hour and as hh:mm:ss from one hour up. Zero or
 * negative input gives "00:00".
 */
package app.permission;

import java.util.Locale;

public class TimeFormatUtils {
    public static String formatDuration(long seconds) {
        if (seconds > 0) {
            if (seconds < 60) {
                return String.format(Locale.getDefault(), "00:%02d", seconds % 60);
            } else if (seconds < 3600) {
                return String.format(Locale.getDefault(), "%02d:%02d",
                        seconds / 60, (seconds % 60));
            } else {
                // Example: 3725 seconds gives 3725/3600 = 1 hour, (3725%3600)/60 = 2 minutes and
                // 3725%60 = 5 seconds, so "01:02:05".
                return String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        seconds / 3600, (seconds % 3600) / 60, seconds % 60);
            }
        }
        return "00:00";

    }
}
