/*
 * Callback pair for a track lookup; deliver calls exactly one per result.
 */
package cloud.torviria.fahdelkandari;

public interface TrackInfoResultListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);

    void onTrackInfoFailed();
}
