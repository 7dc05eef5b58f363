/*
 * One mutable record per cached file; the cache code reads and writes its public fields directly
 * rather than through methods.
 */
package cloud.torviria.fahdelkandari;

/**
 * The cache state of one remote audio file, kept in an AudioCacheMap under its uri (fileKey):
 * where its file is, how far it was played (-1 = not yet) and whether the file is downloaded.
 */
public class CacheItem {
	public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }
	/**
	 * Built once when the class loads, so every call to empty() returns this same object, never a
	 * new one.
	 */
	private static final CacheItem EMPTY = new CacheItem("");
	public String fileKey;
	public String path = "";
	public CacheStatus status = CacheStatus.NONE;
	public int progress = -1;
	public boolean downloaded;

	public CacheItem(String fileKey)
	{
		this.fileKey = fileKey;
	}
	public static CacheItem empty()
	{
		return EMPTY;
	}
}
