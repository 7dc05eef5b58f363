/*
 * Callbacks for MetadataLoadTask: one figures object on success, or a bare failure.
 */
package cloud.torviria.fahdelkandari;

public interface MetadataResultListener {
    void onMetadataLoaded(StreamMetadata metadata);

    void onMetadataFailed();
}
