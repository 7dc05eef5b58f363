/*
 * Two default playback choices: stream from the network, or download first.
 */
package cloud.torviria.fahdelkandari;

/**
 * How an episode is played by default; the names are the values of the DEFAULT_PLAY_MODE list
 * preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
