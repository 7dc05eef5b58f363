/*
 * An IntentService that writes a registered cache map to its app-private file on a worker thread,
 * then reports the outcome in a local broadcast. Its static startForeground helper is shared with
 * AudioCacheUpdater.
 */
package cloud.torviria.fahdelkandari;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCacheMap) to that app-private
 * file and answers SAVED, or ERROR when there is no such map or the write fails. It is started as
 * a foreground service, so it shows a plain notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * This extras prefix is also the one AudioCacheLoader and AudioCacheUpdater read.
	 */
	private static final String EXTRA = "cloud.torviria.fahdelkandari.extra.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	/**
	 * The foreground notification of the services that AudioCacheService starts with
	 * startForegroundService, on its "audio_cache" channel.
	 */
	static void startForeground(Service service, int id)
	{
		// Below Android O no notification is posted; the service then runs as an ordinary
		// background service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
					.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
					.setSmallIcon(android.R.drawable.stat_sys_download).build());
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The notification is posted before super.onStartCommand queues the intent, so it is up
		// before onHandleIntent runs.
		startForeground(this, R.id.audio_cache_saver_notification);
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
		// The result starts as ERROR, so both a missing map and a failed save report ERROR; only a
		// completed save changes it to SAVED.
		String result = "ERROR";
		try
		{
			if (map != null)
			{
				map.save(this, fileName);
				result = "SAVED";
			}
		}
		catch (IOException e)
		{
		}
		// Unlike the loader and the updater, only FILENAME is echoed back, not all of the
		// request's extras.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cloud.torviria.fahdelkandari.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", fileName));
	}
}
