/*
 * Per-uri cache state (path, status, progress, downloaded flag) for audio items, kept in insertion
 * order. Every mutator goes through itemFor, which creates the item on demand and may evict the
 * oldest one to stay within capacity. Listeners are plain public fields and are called while the
 * map's lock is held. save and load turn the items into a JSON array of objects with the keys key,
 * path, status, progress and downloaded.
 */
package cloud.torviria.fahdelkandari;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;

/**
 * The CacheItems of one cache file by uri, oldest first. A new item beyond the capacity evicts
 * the oldest one, whose downloaded file is deleted and reported to the DeleteListener. Status and
 * downloaded changes are reported to the StatusListener. Downloads go under cacheFolder, which
 * AudioCacheService sets. The methods are synchronized because screens' tasks, the saver and the
 * updater reach a map from their own threads.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String uri, String path, boolean success);
	}
	/**
	 * A capacity of 0 means the first new item never evicts anything, because the map is still
	 * empty at that point.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	/**
	 * This folder is static, so every map, EMPTY included, builds its paths under the same folder.
	 */
	static String cacheFolder = "";
	public MetadataListener.StatusListener statusListener;
	public DeleteListener deleteListener;
	private final int capacity;
	/**
	 * The LinkedHashMap is in insertion order, and get does not reorder it. The first key is
	 * therefore the oldest created item, not the least recently used one.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}
	/**
	 * This method is not synchronized itself; it is called only from synchronized methods or
	 * blocks of this map.
	 */
	private CacheItem itemFor(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			// Example with capacity 2 holding a then b: asking for c removes a first, then inserts
			// c. The isEmpty check keeps iterator().next() from running on an empty map.
			if (items.size() >= capacity && !items.isEmpty()) evict(items.keySet().iterator().next());
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}
	private void evict(String uri)
	{
		CacheItem item = items.remove(uri);
		File file = new File(item.path);
		// An empty path means nothing was downloaded, so the listener hears only about files that
		// actually existed.
		if (item.path.length() > 0 && file.exists())
		{
			boolean success = file.delete();
			if (deleteListener != null) deleteListener.onDeleted(uri, item.path, success);
		}
	}
	private void changed(CacheItem item)
	{
		// Both status changes and downloaded changes report the item's current status; the
		// downloaded flag itself is not passed.
		if (statusListener != null) statusListener.onStatusChanged(item.fileKey, item.status);
	}
	public synchronized int getProgress(String uri)
	{
		CacheItem item = items.get(uri);
		// -1 marks a uri the map does not hold, which is distinct from progress 0.
		return (item != null) ? item.progress : -1;
	}
	public synchronized void setProgress(String uri, int progress)
	{
		// Setting progress on an unknown uri creates its item, which can evict the oldest one.
		itemFor(uri).progress = progress;
	}
	public synchronized void setProgressWithStatus(String uri, int progress, CacheItem.CacheStatus status)
	{
		itemFor(uri).progress = progress;
		setStatus(uri, status);
	}
	public synchronized CacheItem.CacheStatus getStatus(String uri)
	{
		CacheItem item = items.get(uri);
		return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
	}
	public synchronized void setStatus(String uri, CacheItem.CacheStatus status)
	{
		CacheItem item = itemFor(uri);
		// Only a real change notifies the listener; setting the same status twice reports once.
		if (item.status != status)
		{
			item.status = status;
			changed(item);
		}
	}
	public synchronized void setDownloaded(String uri, boolean downloaded)
	{
		CacheItem item = itemFor(uri);
		if (item.downloaded != downloaded)
		{
			item.downloaded = downloaded;
			changed(item);
		}
	}
	public synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}
	public synchronized boolean contains(String uri)
	{
		return items.containsKey(uri);
	}
	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		// An unknown uri yields CacheItem.empty() rather than null.
		return (item != null) ? item : CacheItem.empty();
	}
	public synchronized String getPath(String uri)
	{
		CacheItem item = items.get(uri);
		return (item != null) ? item.path : "";
	}
	public synchronized void setPath(String uri, String path)
	{
		itemFor(uri).path = path;
	}
	/**
	 * This method takes no lock of its own; getPath does. For an unknown uri the path is empty, so
	 * the name is empty too.
	 */
	public String getFileName(String uri)
	{
		return new File(getPath(uri)).getName();
	}
	public String getCacheDir()
	{
		return cacheFolder;
	}
	/**
	 * A file in the cache folder named after the uri's last segment, prefixed by the uri's hash so
	 * that uris ending alike do not share a file.
	 */
	public String createPath(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		return new File(getCacheDir(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}
	/**
	 * Copies the other map's items over this map's, so the other's state wins for a uri both hold.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		CacheItem[] others;
		synchronized (other)
		{
			// The other map's items are copied to an array under its own lock, which is released
			// before this map's lock is taken. No thread ever holds both locks at once.
			others = other.items.values().toArray(new CacheItem[0]);
		}
		synchronized (this)
		{
			for (CacheItem from : others)
			{
				// Each copied uri goes through itemFor, so the merge can evict this map's oldest
				// items when it goes past capacity.
				CacheItem item = itemFor(from.fileKey);
				item.path = from.path;
				item.status = from.status;
				item.progress = from.progress;
				item.downloaded = from.downloaded;
			}
		}
	}
	/**
	 * Writes the items as a JSON array to the app-private file fileName.
	 */
	synchronized void save(Context context, String fileName) throws IOException
	{
		JSONArray array = new JSONArray();
		try
		{
			for (CacheItem item : items.values())
			{
				// Status is stored by enum name so that load can read it back with valueOf.
				array.put(new JSONObject().put("key", item.fileKey).put("path", item.path)
						.put("status", item.status.name()).put("progress", item.progress)
						.put("downloaded", item.downloaded));
			}
		}
		catch (JSONException e)
		{
			// JSON failures are wrapped so callers only have to handle IOException.
			throw new IOException(e);
		}
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try
		{
			out.write(array.toString().getBytes("UTF-8"));
		}
		finally
		{
			// The stream is closed even when the write throws.
			out.close();
		}
	}
	/**
	 * Reads a map written by save; FileNotFoundException when the file is absent.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException
	{
		try
		{
			JSONArray array = new JSONArray(Playlist.PlaylistLoader.read(context.openFileInput(fileName)));
			// The loaded map starts without listeners; whoever registers it must attach them.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);
				// Items are inserted through itemFor in file order. If the file lists more entries
				// than defaultCapacity(), the earlier ones are evicted while reading, and their
				// downloaded files are deleted.
				CacheItem item = map.itemFor(object.getString("key"));
				item.path = object.getString("path");
				// valueOf throws IllegalArgumentException for a status name that is not in the
				// enum; it is not turned into an IOException here.
				item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
				item.progress = object.getInt("progress");
				item.downloaded = object.getBoolean("downloaded");
			}
			return map;
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}
}
