/*
 * A single static helper whose fallback keeps the result non-null, so callers can compare dates
 * without checking.
 */
package cloud.torviria.fahdelkandari;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateParser {

    /**
     * Parses an RFC 822 feed date, with or without its weekday and with a named or numeric zone:
     * "Tue, 10 Jun 2003 04:00:00 GMT", "10 Jun 2003 06:00:00 +0200". Anything else gives the epoch,
     * never null.
     */
    public static Date parse(String text) {
        if (text != null) {
            // Everything up to and including the first comma is dropped, which removes the
            // weekday; with no comma, indexOf gives -1 and the whole text is kept.
            String date = text.substring(text.indexOf(',') + 1).trim();
            try {
                // A new formatter is made on each call, with US month names so that "Jun" parses
                // whatever the device language.
                return new SimpleDateFormat("d MMM yyyy HH:mm:ss Z", Locale.US).parse(date);
            } catch (ParseException e) {
                // falls through to the epoch
            }
        }
        return new Date(0);
    }
}
