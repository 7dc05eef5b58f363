/*
 * Hands out increasing codes from one process-wide atomic counter, so concurrent callers get
 * distinct values: 1, 2, 3 and so on.
 */
package cloud.torviria.fahdelkandari;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestCodes {

    private static final AtomicInteger LAST = new AtomicInteger();

    /**
     * A request code no earlier call returned, so each PendingIntent keeps its own extras.
     */
    public static int next() {
        return LAST.incrementAndGet();
    }
}
