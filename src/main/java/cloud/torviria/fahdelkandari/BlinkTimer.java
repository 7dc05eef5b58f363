/*
 * Wraps one runnable, fixed at construction, for a screen to hold.
 */
package cloud.torviria.fahdelkandari;

/**
 * Holds the runnable that toggles the time view; the screens only construct it.
 */
public class BlinkTimer {

    private final Runnable tick;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }
}
