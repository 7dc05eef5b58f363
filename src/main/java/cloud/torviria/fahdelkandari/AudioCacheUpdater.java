/*
 * An IntentService that marks one key as downloaded in a given cache file and writes that file on
 * a worker thread. The outcome is reported in a local broadcast.
 */
package cloud.torviria.fahdelkandari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME that is not
 * the current one: in its registered map if there is one, else in the map read from the file (a new
 * one when there is no file), then writes the file and answers SAVED, or ERROR, with the request's
 * extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "cloud.torviria.fahdelkandari.extra.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
			// A registered map is preferred, so its in-memory state is written out rather than
			// being replaced by the older contents of the file.
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.load(this, fileName);
				}
				catch (FileNotFoundException e)
				{
					// A missing file starts an empty map; any other read failure falls through to
					// ERROR.
					map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				}
			}
			// Path, downloaded flag and status are set in that order. A registered map's
			// StatusListener can hear up to two changes from these calls.
			map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			// The file is written even when the map was already registered, so disk and memory
			// agree afterwards.
			map.save(this, fileName);
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		// All of the request's extras, KEY and PATH included, are copied into the reply.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cloud.torviria.fahdelkandari.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
