/*
 * Read side of the audio cache: progress and CacheStatus per file key, plus a callback type for
 * changes.
 */
package cloud.torviria.fahdelkandari;

/**
 * Per-file cache state as the episode lists read it (AudioCacheService implements it).
 */
public interface MetadataListener {
	int getProgress(String file);
	CacheItem.CacheStatus getStatus(String file);

	interface StatusListener {
		void onStatusChanged(String file, CacheItem.CacheStatus status);
	}
}
