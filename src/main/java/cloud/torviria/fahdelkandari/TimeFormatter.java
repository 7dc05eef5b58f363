/*
 * Turns a millisecond play position into a clock string and drops the part below a second.
 */
package cloud.torviria.fahdelkandari;

import java.util.Locale;

public class TimeFormatter {

    /**
     * A play position as "m:ss", or "h:mm:ss" from an hour on: 83000 gives "1:23", 3723000 gives
     * "1:02:03".
     */
    public static String format(int milliseconds) {
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 so they fit beside the hour: 3723 seconds give 62 minutes, shown as
        // 02.
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
