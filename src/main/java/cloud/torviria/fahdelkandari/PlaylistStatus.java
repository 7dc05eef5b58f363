/*
 * Lists the states a playlist manager can record while loading, saving or expanding its playlist.
 */
package cloud.torviria.fahdelkandari;

/**
 * What a PlaylistManager is doing with its playlist, stored by name in its SharedPreferences.
 */
public enum PlaylistStatus {
    UNKNOWN, FRESH, STALE, NOT_FOUND, ERROR_LOADING, LOADING, CANCELLED_LOADING, SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING
}
