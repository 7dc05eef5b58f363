/*
 * Keeps one active AudioCacheMap, named after the cache file that backs it, and drives the audio
 * download, save and load work that separate services perform and report back through local
 * broadcasts. Clients call download, delete, status and progress methods. Those requests go out as
 * intents to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and four
 * inner receivers registered in onCreate apply each result to the active map and rebroadcast it. A
 * static registry of maps by file name lets switching files reuse a map already built. Change and
 * save timestamps decide when a save is due, and a counter keeps the download notification in the
 * foreground while downloads run.
 */
package cloud.torviria.fahdelkandari;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements MetadataListener {
	/**
	 * Capacity given to every AudioCacheMap this service creates; defaultCapacity exposes it to
	 * the rest of the package.
	 */
	private static final int DEFAULT_CAPACITY = 1024;
	private AudioCacheMap cacheMap;
	/**
	 * Millisecond times compared by isChangedSinceSave. Both start at -1, so a fresh instance
	 * reports no change until a status change or a load stamps lastChangeTime.
	 */
	private long lastSaveTime = -1;
	private long lastChangeTime = -1;
	/** When the save in flight started; a matching SAVED moves lastSaveTime to it. */
	private long saveStartTime = -1;
	/**
	 * Name of the cache file whose map is active. Empty means no file has been chosen yet, which
	 * lets setCurrentFile adopt a name and merge without saving first.
	 */
	private String currentFileName = "";
	/**
	 * Name handed to the saver that is in flight. startSaver refuses a second save under the same
	 * name, and saver results for other names are ignored; each outcome resets it to empty.
	 */
	private String savingFileName;
	/**
	 * Name handed to the loader that is in flight. loadFile refuses a duplicate request, and
	 * loader CANCELLED, ERROR and FILE_NOT_FOUND results count only when they match it.
	 */
	private String loadingFileName;
	/**
	 * When non-empty, the saver receiver loads this file as soon as the current save ends in any
	 * outcome, then clears it.
	 */
	private String pendingFileName = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Raised once for each download started in the foreground and lowered as counted downloads
	 * finish, cancel or fail. At zero the notification is removed and a save runs if anything
	 * changed; it is clamped so it never stays negative.
	 */
	private int foregroundCount;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * URIs of downloads in progress, created lazily and set back to null whenever it empties, so
	 * every reader checks for null first.
	 */
	private Set<String> downloadingFiles;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Gets each status change after the local broadcast for it has been sent.
	 */
	private MetadataListener.StatusListener externalListener;
	/**
	 * Registry shared by every instance of the service, created lazily by registerCacheMap as a
	 * ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * The map built here has no status listener until onCreate attaches statusBroadcaster.
	 */
	public AudioCacheService() {
		currentFileName = "";
		// listeners are field-initialized before the constructor body runs
		cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
	}
	@Override
	public final int getProgress(String file)
	{
		// -1 means no map, which is the state after onDestroy clears it.
		int result = -1;
		if (cacheMap != null)
		{
			result = cacheMap.getProgress(file);
		}
		return result;
	}
	public final void setProgressWithStatus(String file, int progress, CacheItem.CacheStatus status)
	{
		// This setter and the similar ones below do nothing once onDestroy has set the map to
		// null.
		if (cacheMap != null) cacheMap.setProgressWithStatus(file, progress, status);
	}
	public final void setProgress(String file, int progress)
	{
		if (cacheMap != null) cacheMap.setProgress(file, progress);
	}
	public final void setCurrentFile(String fileName)
	{
		// Empty names are ignored. Switching from "a" to "b" registers the map under "a", starts a
		// save of "a", then installs b's map without merging. If no file was chosen yet, the
		// current entries are merged into b's map, so items added earlier carry over.
		if (fileName.length() > 0)
		{
			if (cacheMap != null)
			{
				if (fileName.equals(currentFileName)) return;
				if (currentFileName == null || currentFileName.length() <= 0)
				{
					switchToFile(fileName, true);
					return;
				}
				// Registering here keeps the old map findable under its name even when startSaver
				// skips the save because a save of that name is already running.
				registerCacheMap(currentFileName, cacheMap);
				saveFile(currentFileName);
			}
			// Reached with a null map as well, in which case nothing is saved and switchToFile
			// builds a fresh map.
			switchToFile(fileName, false);
		}
	}
	public final void setStatus(String file, CacheItem.CacheStatus status)
	{
		if (cacheMap != null) cacheMap.setStatus(file, status);
	}
	@Override
	public final CacheItem.CacheStatus getStatus(String file)
	{
		// NONE is returned when there is no map.
		CacheItem.CacheStatus result = CacheItem.CacheStatus.NONE;
		if (cacheMap != null)
		{
			result = cacheMap.getStatus(file);
		}
		return result;
	}

	public final void setDownloaded(String uri, boolean downloaded)
    {
        if (cacheMap != null)
        {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }
    public final String getCacheFolder()
	{
		// These lookups return an empty string, false or CacheItem.empty() rather than null when
		// no map exists.
		return (cacheMap != null) ? cacheMap.getCacheDir() : "";
	}
    public final boolean isCached(String uri)
    {
        return (cacheMap != null) ? cacheMap.isCached(uri) : false;
    }
    public final boolean containsItem(String fileName)
	{
		return (cacheMap != null) ? cacheMap.contains(fileName) : false;
	}
	public final String getFilePath(String fileName) {
		return (cacheMap != null) ? cacheMap.getPath(fileName) : "";
	}
	public final String getFileName(String fileName) {
		return (cacheMap != null) ? cacheMap.getFileName(fileName) : "";
	}
	public final CacheItem getCacheItem(String fileName) {
		return (cacheMap != null) ? cacheMap.getItem(fileName) : CacheItem.empty();
	}
    public final void loadAndMerge(String fileName)
    {
        // Files flagged in preferences under "notfound_" plus the name are skipped, as is the
        // active file. Any other name is sent to the loader with MERGE_AND_DELETE, which the
        // loader receiver handles by folding that file into the active map.
        if (fileName.length() > 0)
        {
            boolean notFound = false;
            if (fileName.length() > 0)
            {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null)
                {
                    notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("cloud.torviria.fahdelkandari.extra.FILENAME", fileName);
                intent.putExtra("cloud.torviria.fahdelkandari.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public final boolean deleteFile(final String uri)
    {
        boolean result = false;
        // Deletion is refused unless external storage reports MEDIA_MOUNTED, even though the path
        // comes from the map.
        boolean sdcardAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (cacheMap != null && uri != null && uri.length() > 0 && sdcardAvailable)
        {
            // A URI the map does not mark as cached returns false and leaves the entry alone.
            if (cacheMap.isCached(uri))
            {
                final String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0)
                {
                    File file = new File(path);
                    boolean fileExists = file.exists();
                    if (fileExists)
                    {
                        // The file is removed asynchronously. On success the entry is reset to
                        // READY and not downloaded, and DELETED is broadcast; on failure only an
                        // error message is broadcast and the entry keeps its state.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Listener() {
							@Override
							public void onComplete(boolean success)
							{
								if (success)
								{
									cacheMap.setDownloaded(uri, false);
									cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
									broadcastDeleted(uri, path);
								}
								else
								{
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
                        task.execute(path);

                    }
                    else
                    {
                        // The file is already gone, so the entry is reset at once, with no DELETED
                        // broadcast.
                        cacheMap.setDownloaded(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }
                // True means a deletion was started or the entry was reset. It does not mean the
                // file is already gone.
                result = true;
            }
            else
            {
                result = false;
            }
        }
        return result;
    }

	final void broadcastLoaded(String fileName)
	{
		// Every broadcast here goes through LocalBroadcastManager, so only receivers in this app's
		// process get it.
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.fahdelkandari.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.fahdelkandari.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends ERROR with an empty FILE and no ERROR_MESSAGE extra, so listeners must cope with
		// both being absent.
		intent.putExtra("cloud.torviria.fahdelkandari.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastAlreadyInCache(String sourceUri, String targetPath)
	{
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.fahdelkandari.extra.FROM_URI", sourceUri);
		intent.putExtra("cloud.torviria.fahdelkandari.extra.TO_PATH", targetPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String sourceUri, String targetPath)
	{
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.fahdelkandari.extra.FROM_URI", sourceUri);
		intent.putExtra("cloud.torviria.fahdelkandari.extra.TO_PATH", targetPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String sourceUri, String targetPath)
	{
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.fahdelkandari.extra.FROM_URI", sourceUri);
		intent.putExtra("cloud.torviria.fahdelkandari.extra.TO_PATH", targetPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fileName, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.fahdelkandari.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("cloud.torviria.fahdelkandari.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	private MetadataListener.StatusListener statusBroadcaster = new MetadataListener.StatusListener() {
		@Override
		public void onStatusChanged(String targetFile, CacheItem.CacheStatus status)
		{
			// Each status change in the active map stamps lastChangeTime, which makes the next
			// saveIfChanged write the map. It is then broadcast and passed to externalListener.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("cloud.torviria.fahdelkandari.extra.STATUS", status.name());
			intent.putExtra("cloud.torviria.fahdelkandari.extra.FILE", targetFile);
			localBroadcastManager.sendBroadcast(intent);
			if (externalListener != null)
			{
				externalListener.onStatusChanged(targetFile, status);
			}
		}
	};
	/**
	 * Turns the map's own deletion results into the same DELETED or error broadcasts that
	 * deleteFile's task sends.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String uri, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(uri, path);
			}
			else
			{
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	static int defaultCapacity()
	{
		return DEFAULT_CAPACITY;
	}
	private static void markNotFound(Context context, String fileName)
	{
		// Stores a persistent flag that loadAndMerge checks before asking for a merge; apply()
		// queues the write without blocking the caller.
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}
	static void requestSave(Context context, AudioCacheService service)
	{
		// A live instance saves directly. Otherwise the service is started with SAVE_CACHE and
		// ONLY_IF_CHANGED, and onStartCommand fills in the current file name.
		if (service != null)
		{
			service.saveIfChanged();
		}
		else
		{
			Intent intent = new Intent("cloud.torviria.fahdelkandari.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(),
					AudioCacheService.class);
			intent.putExtra("cloud.torviria.fahdelkandari.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
	}
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap)
	{
		// Null or empty names are ignored, and a null map removes the name's entry rather than
		// storing null.
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMaps == null )
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null)
			{
				if (cacheMap != null)
				{
					cacheMaps.put(fileName, cacheMap);
				}
				else
				{
					cacheMaps.remove(fileName);
				}
			}
		}
	}


	public static AudioCacheMap findCacheMap(String fileName)
	{
		// Returns null for an empty name or before anything has been registered.
		return (fileName != null && fileName.length() > 0 && cacheMaps != null)
				? cacheMaps.get(fileName) : null;
	}
	private void startForegroundNotification(Notification notification)
	{
		// Each call counts one, and every call uses the same notification id, so repeated calls
		// update a single notification.
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	private void startSaver(String fileName, AudioCacheMap cacheMap)
	{
		// A request for the name already being saved is dropped, so at most one save per name runs
		// at a time. The map is registered before the saver starts, and the save's start time is
		// recorded for the SAVED handler.
		if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(fileName, cacheMap);
			intent.putExtra("cloud.torviria.fahdelkandari.extra.FILENAME", fileName);
			savingFileName = fileName;
			saveStartTime = System.currentTimeMillis();
			// The saver is started as a foreground service, so it must call startForeground soon
			// after it starts.
			ContextCompat.startForegroundService(this, intent);
		}
	}
	final void loadFile(String fileName)
	{
		// A request for the file already loading is dropped, which keeps duplicate load results
		// from arriving.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("cloud.torviria.fahdelkandari.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(pendingFileName)) pendingFileName = "";
		}

	}
	/**
	 * A map already in the registry is reused and its listeners are reattached to this instance.
	 * Otherwise a new map is installed, holding the current entries when asked to merge, and filled
	 * later when the loader reports LOADED.
	 * currentFileName changes last, so the lookups above still see the old name.
	 */
	private void switchToFile(String fileName, boolean mergeCurrent)
	{
		AudioCacheMap tempCacheMap = findCacheMap(fileName);
		if (tempCacheMap == null)
		{
			tempCacheMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
			// Merging before the swap copies the current entries while the old map is still
			// reachable through cacheMap.
			if (mergeCurrent && cacheMap != null) tempCacheMap.mergeFrom(cacheMap);
			cacheMap = tempCacheMap;
			cacheMap.statusListener = statusBroadcaster;
            registerCacheMap(fileName, cacheMap);
			// The new map starts empty apart from merged entries. The loader fills it, and the
			// loader receiver installs the result.
			loadFile(fileName);

		}
		else
		{
            tempCacheMap.deleteListener = mapListener;
            tempCacheMap.statusListener = statusBroadcaster;
			// The identity check keeps a map from being merged into itself when the registry
			// already returned the active map.
			if (mergeCurrent && cacheMap != null && tempCacheMap != cacheMap)
			{
                tempCacheMap.mergeFrom(cacheMap);
			}
			cacheMap = tempCacheMap;
		}
		currentFileName = fileName;

	}
	private void saveFile(String fileName)
	{
		startSaver(fileName, cacheMap);
	}
	private void saveIfChanged()
	{
		// Only the active file is saved. Example: a change at 1000 after a save that started at
		// 900 gives 1000 > 900, so a save starts.
		if (isChangedSinceSave())
		{
			startSaver(currentFileName, cacheMap);
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder that wraps this instance.
		return new ServiceBinder<>(this);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the platform call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		NetworkState.init(this);
		// Static folder under the app's internal files directory, shared by every AudioCacheMap.
		AudioCacheMap.cacheFolder = new File(getFilesDir(), "audio_cache").getPath();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The builder later refers to this channel
		// by the id "audio_cache", and low importance keeps progress updates silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The map built in the constructor is kept. It is replaced only if it is null or the EMPTY
		// sentinel.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
        }
        cacheMap.statusListener = statusBroadcaster;
		// Each receiver is registered once and guarded by its field, so onDestroy can unregister
		// exactly the ones that exist.
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"cloud.torviria.fahdelkandari.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("cloud.torviria.fahdelkandari.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("cloud.torviria.fahdelkandari.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("cloud.torviria.fahdelkandari.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("cloud.torviria.fahdelkandari.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver,
					intentFilter);
		}
		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"cloud.torviria.fahdelkandari.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("cloud.torviria.fahdelkandari.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("cloud.torviria.fahdelkandari.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// A newly registered saver receiver starts with no save in flight, so the next
				// save request is never taken for a duplicate.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"cloud.torviria.fahdelkandari.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("cloud.torviria.fahdelkandari.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("cloud.torviria.fahdelkandari.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("cloud.torviria.fahdelkandari.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"cloud.torviria.fahdelkandari.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("cloud.torviria.fahdelkandari.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("cloud.torviria.fahdelkandari.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}

	}
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START only brings the service up. The other actions are handled below and unknown ones
		// are ignored.
		String action = intent.getAction();
		if (!action.equals("cloud.torviria.fahdelkandari.AudioCache.action.START"))
		{
			if (action.equals("cloud.torviria.fahdelkandari.AudioCache.action.SAVE_CACHE"))
			{
				String fileName = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FILENAME");
				// A SAVE_CACHE or LOAD_CACHE without a file name falls back to the active file.
				if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				{
					fileName = currentFileName;
				}
				boolean onlyIfChanged = intent.getBooleanExtra("cloud.torviria.fahdelkandari.extra.ONLY_IF_CHANGED", false);
				// With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is later
				// than lastSaveTime.
				if (!onlyIfChanged || isChangedSinceSave()) saveFile(fileName);
			}
			else if (action.equals("cloud.torviria.fahdelkandari.AudioCache.action.LOAD_CACHE"))
			{
				String fileName = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FILENAME");
                loadFile((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0
                        ? currentFileName : fileName);
			}
			else if (action.equals("cloud.torviria.fahdelkandari.AudioCache.action.SET_ITEM"))
			{
			}
			else if (action.equals("cloud.torviria.fahdelkandari.AudioCache.action.DOWNLOAD"))
			{
				String sourceUri = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("cloud.torviria.fahdelkandari.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("cloud.torviria.fahdelkandari.extra.AUTOPLAY", false);
				PendingIntent autoplayIntent = intent.getParcelableExtra("cloud.torviria.fahdelkandari.extra.AUTOPLAY_INTENT");
				downloadWithOptions(sourceUri, overwrite, autoplay, autoplayIntent);
			}
			else if (action.equals("cloud.torviria.fahdelkandari.AudioCache.action.DELETE"))
			{
				String sourceUri = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FROM_URI");
                deleteFile(sourceUri);
			}
		}
		// START_NOT_STICKY means the platform does not recreate the service on its own after
		// killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save, so results from that save never reach
		// this instance.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
        // The map may still sit in the static registry. Detaching its listeners stops it from
        // calling into this destroyed instance.
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	private boolean isChangedSinceSave()
	{
		// lastSaveTime holds the start time of the last matching save, so changes made while that
		// save ran still count as unsaved.
		return lastChangeTime > lastSaveTime;
	}
	private NotificationCompat.Builder createNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// Built once and reused, so progress updates change the same builder and the
			// notification keeps one look.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	private void addDownloading(String fileName)
	{
		// ArraySet ignores duplicates, so a URI that is already tracked stays a single entry.
		if (downloadingFiles == null) downloadingFiles = new ArraySet<>();
		downloadingFiles.add(fileName);
	}
	final boolean isDownloading(String uri)
    {
        if (downloadingFiles != null && uri != null && downloadingFiles.contains(uri))
        {
            return true;
        }
        return false;
    }
	public final void cancelDownload(String uri)
    {
        if (cacheMap != null && uri != null && uri.length() > 0)
        {

            CacheItem.CacheStatus status = cacheMap.getStatus(uri);
            // Only QUEUED or DOWNLOADING entries are cancelled. The status change arrives later
            // through the downloader's CANCELLED broadcast.
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
            {
                Intent intent = new Intent("cloud.torviria.fahdelkandari.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("cloud.torviria.fahdelkandari.extra.FROM_URI", uri);
                intent.putExtra("cloud.torviria.fahdelkandari.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("cloud.torviria.fahdelkandari.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }
    public final boolean download(String uri, boolean autoplay)
	{
		// Never overwrites and passes no autoplay PendingIntent.
		return downloadWithOptions(uri, false, autoplay, null);
	}
    public final boolean downloadWithOptions(String uri, boolean overwrite, boolean autoplay,
        PendingIntent autoplayIntent)
	{
		// Returns true when a download is already running, a cached file still exists on disk, or
		// a new download was started. It returns false with no map, an empty URI or no network. A
		// cached entry whose file is gone falls through and is downloaded again.
		if (isDownloading(uri)) return true;
		boolean result = false;
		if (cacheMap != null && uri != null && uri.length() > 0)
		{
			if (!overwrite && cacheMap.isCached(uri))
			{
				String path = cacheMap.getPath(uri);
				boolean exists = new File(path).exists();
				if (exists)
				{
					cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, path);
					return true;
				}
			}
			boolean connected = NetworkState.isConnected();
			if (connected)
			{
				cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
				File cacheFolder = new File(cacheMap.getCacheDir());
				// The cache folder is created before the downloader needs to write into it.
				cacheFolder.mkdirs();
				String targetPath = cacheMap.createPath(uri);
				// The path is stored in the map first so that the TO_PATH sent below is the one
				// the map will report.
				cacheMap.setPath(uri, targetPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("cloud.torviria.fahdelkandari.extra.FROM_URI", uri);
				intent.putExtra("cloud.torviria.fahdelkandari.extra.TO_PATH", cacheMap.getPath(uri));
				intent.putExtra("cloud.torviria.fahdelkandari.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("cloud.torviria.fahdelkandari.extra.AUTOPLAY", autoplay);
				// The owner name lets the receiver tell whether results belong to the active map,
				// or must go to the updater for another cache file.
				intent.putExtra("cloud.torviria.fahdelkandari.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("cloud.torviria.fahdelkandari.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) intent.putExtra("cloud.torviria.fahdelkandari.extra.AUTOPLAY_INTENT", autoplayIntent);
				intent.putExtra("cloud.torviria.fahdelkandari.extra.OVERWRITE", false);
				ArrayList<String> unacceptables = new ArrayList<>();
				unacceptables.add("text/html");
				intent.putStringArrayListExtra("cloud.torviria.fahdelkandari.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
				NotificationCompat.Builder builder = createNotificationBuilder();
				// The foreground notification, with empty text until the first PROGRESS event, is
				// raised before the downloader starts and counts one in foregroundCount.
				startForegroundNotification(builder.setContentText("").build());
				startService(intent);
				// Recorded right away, so a repeat call returns early through isDownloading.
				addDownloading(uri);
				result = true;
			}
		}
        return result;
	}

	/**
	 * An event applies to the active map when its owner equals currentFileName or its URI is
	 * already in the map. DOWNLOADED events owned by another file are also forwarded to
	 * AudioCacheUpdater so that file records them.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            boolean forCurrentCacheFile = false;
            String owner = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.AUDIO_CACHE_FILENAME");
            if (owner != null && owner.equals(currentFileName)) forCurrentCacheFile = true;
            if ("cloud.torviria.fahdelkandari.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String sourceUri = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0)
                {
                    if (forCurrentCacheFile || cacheMap.contains(sourceUri))
                    {
                        String path = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.TO_PATH");
                        cacheMap.setStatus(sourceUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Adding the URI here also covers downloads started by another instance,
                        // so their later results lower the counter.
                        addDownloading(sourceUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("cloud.torviria.fahdelkandari.extra.FROM_URI", sourceUri);
                        downloadingIntent.putExtra("cloud.torviria.fahdelkandari.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("cloud.torviria.fahdelkandari.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
                String sourceUri = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0)
				{
					boolean downloaded = false;
					if (forCurrentCacheFile || cacheMap.contains(sourceUri))
					{
						String path = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.TO_PATH");
						cacheMap.setDownloaded(sourceUri, true);
						cacheMap.setStatus(sourceUri, CacheItem.CacheStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("cloud.torviria.fahdelkandari.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("cloud.torviria.fahdelkandari.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
								}
							}
						}
						// Whether this instance counted the download is decided before the URI is
						// removed from the set, because isDownloading would be false afterwards.
						if (forCurrentCacheFile || isDownloading(sourceUri)) downloaded = true;
						if (downloadingFiles != null)
						{
							downloadingFiles.remove(sourceUri);
							if (downloadingFiles.isEmpty()) downloadingFiles = null;
						}
                        broadcastDownloaded(sourceUri, path);
						if (downloaded)
						{
							// Only downloads counted here lower foregroundCount. The last one
							// saves if anything changed and removes the notification.
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even when the URI is in the active map, so the owning cache file also
					// records the download.
					if (!forCurrentCacheFile)
					{
						// record the download in the cache file that requested it
						String path = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.TO_PATH");
						if (owner != null && owner.length() > 0 && path != null && path.length() > 0)
						{
							Intent setDownloadedIntent = new Intent("cloud.torviria.fahdelkandari.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
									AudioCacheUpdater.class);
							// All downloader extras are copied, including AUTOPLAY and
							// AUTOPLAY_INTENT, before the owner, key and path are set.
							if (intent != null) setDownloadedIntent.putExtras(intent.getExtras());
							setDownloadedIntent.putExtra("cloud.torviria.fahdelkandari.extra.AUDIO_CACHE_FILENAME", owner);
							setDownloadedIntent.putExtra("cloud.torviria.fahdelkandari.extra.KEY", sourceUri);
							setDownloadedIntent.putExtra("cloud.torviria.fahdelkandari.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
						}
					}
                }
            }
            else if ("cloud.torviria.fahdelkandari.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String sourceUri = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0)
				{
					if (forCurrentCacheFile || cacheMap.contains(sourceUri))
					{
						long progressBytes = intent.getLongExtra("cloud.torviria.fahdelkandari.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("cloud.torviria.fahdelkandari.extra.TOTAL_BYTES", 0);
						String targetPath = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.TO_PATH");
                        // Shows only the last path segment. For example
                        // "/files/audio_cache/track.mp3" gives "track.mp3"; a backslash is tried
                        // when there is no slash, and a path with neither is shown whole.
                        String fileName = "";
						if (targetPath != null)
						{
							fileName = targetPath;
							int pos = targetPath.lastIndexOf('/');
							if (pos < 0)
							{
								pos = targetPath.lastIndexOf('\\');
							}
							if (pos >= 0) fileName = targetPath.substring(pos + 1);
						}
						NotificationCompat.Builder builder = createNotificationBuilder();
						Notification notification = builder.setContentText(fileName)
								.setProgress((int)totalBytes, (int)progressBytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
            else if ("cloud.torviria.fahdelkandari.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String sourceUri = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0)
				{
					if (forCurrentCacheFile || cacheMap.contains(sourceUri))
					{
						// A cancelled download is marked CANCELLED in the map, then counted down
						// the same way a finished one is.
						cacheMap.setStatus(sourceUri, CacheItem.CacheStatus.CANCELLED);
						if (forCurrentCacheFile || isDownloading(sourceUri))
						{
							if (downloadingFiles != null)
							{
								downloadingFiles.remove(sourceUri);
								if (downloadingFiles.isEmpty()) downloadingFiles = null;
							}
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
                }
            }
            else if ("cloud.torviria.fahdelkandari.FileDownloader.broadcast.ERROR".equals(action))
			{
				String sourceUri = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (forCurrentCacheFile || cacheMap.contains(sourceUri))
					{
						cacheMap.setStatus(sourceUri, CacheItem.CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.ERROR_MESSAGE");
						// An error message from the downloader is forwarded with the URI. Without
						// one, the generic ERROR broadcast is sent instead.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("cloud.torviria.fahdelkandari.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("cloud.torviria.fahdelkandari.extra.FILE", sourceUri);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
						{
							broadcastError();
						}
						if (forCurrentCacheFile || isDownloading(sourceUri))
						{
							if (downloadingFiles != null)
							{
								downloadingFiles.remove(sourceUri);
								if (downloadingFiles.isEmpty()) downloadingFiles = null;
							}
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Each of the three outcomes ends the save in flight and then starts a pending load if one is
	 * waiting. Only SAVED moves lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cloud.torviria.fahdelkandari.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FILENAME");
				// Results for a file other than the one being saved are ignored. lastSaveTime
				// advances only on a matching SAVED, so saves done after onDestroy unregistered
				// this receiver never move it. It takes the save's start time, so changes made
				// while the save ran still count as unsaved.
				if (fileName != null && fileName.equals(savingFileName)) {
					lastSaveTime = saveStartTime;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("cloud.torviria.fahdelkandari.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("cloud.torviria.fahdelkandari.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// lastSaveTime is left unchanged, so the next saveIfChanged tries the save
					// again.
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("cloud.torviria.fahdelkandari.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cloud.torviria.fahdelkandari.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					// A merge result acts only when a map for that name is in the registry and it
					// is not the active file. The active entries are merged into the loaded map,
					// which then becomes the active map under the current name.
					boolean mergeAndDelete = intent.getBooleanExtra("cloud.torviria.fahdelkandari.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						if (fileName.length() > 0 && !fileName.equals(currentFileName))
						{
							AudioCacheMap tempCacheMap = findCacheMap(fileName);
							if (tempCacheMap != null)
							{
                                tempCacheMap.deleteListener = mapListener;
                                tempCacheMap.statusListener = statusBroadcaster;
								if (tempCacheMap != cacheMap && cacheMap != null)
								{
									tempCacheMap.mergeFrom(cacheMap);
								}
								cacheMap = tempCacheMap;
								registerCacheMap(currentFileName, cacheMap);
								// getFileStreamPath looks up the name in the app's private files
								// directory, so the merged source file is deleted there.
								File file = getFileStreamPath(fileName);
								String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.Listener()
                                    {
                                        @Override
                                        public void onComplete(boolean success)
                                        {
                                        }
                                    });
                                    deleteFileTask.execute(path);
                                }
								// Flagged so that loadAndMerge never asks for this name again, and
								// the registry entry under the old name is dropped.
								markNotFound(AudioCacheService.this, fileName);

                                if (cacheMaps != null) cacheMaps.remove(fileName);
								// Stamping the change time makes the next saveIfChanged write the
								// merged map under the current file name.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					}
					else
					{
						// A plain load is applied only if the file is still the active one;
						// otherwise the result is ignored.
						if (fileName.equals(currentFileName))
						{
							// Installs the map registered under this name, if there is one, and
							// merges in the entries made while it was loading.
							switchToFile(fileName, true);
							if (fileName.equals(pendingFileName))
							{
								pendingFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			} else if ("cloud.torviria.fahdelkandari.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("cloud.torviria.fahdelkandari.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("cloud.torviria.fahdelkandari.extra.MERGE_AND_DELETE", false);
				// A merge source that is missing is flagged so it is not requested again. A
				// missing plain load is reported as an error.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("cloud.torviria.fahdelkandari.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("cloud.torviria.fahdelkandari.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are not reported; only a failed plain load for the file
				// being loaded is broadcast.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the updater's result after it records a download in another cache file. Downloads
	 * this instance counted then give up their share of the foreground.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("cloud.torviria.fahdelkandari.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String sourceUri = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.KEY");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					String targetPath = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("cloud.torviria.fahdelkandari.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("cloud.torviria.fahdelkandari.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					// Either way DOWNLOADED is broadcast. Only a download counted here also lowers
					// foregroundCount.
					if (isDownloading(sourceUri))
					{
						if (downloadingFiles != null)
						{
							downloadingFiles.remove(sourceUri);
							if (downloadingFiles.isEmpty()) downloadingFiles = null;
						}
						broadcastDownloaded(sourceUri, targetPath);
						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(sourceUri, targetPath);
					}
				}
			}
			else if ("cloud.torviria.fahdelkandari.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String sourceUri = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.KEY");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (isDownloading(sourceUri))
					{
						if (downloadingFiles != null)
						{
							downloadingFiles.remove(sourceUri);
							if (downloadingFiles.isEmpty()) downloadingFiles = null;
						}
						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("cloud.torviria.fahdelkandari.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String sourceUri = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.KEY");
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (isDownloading(sourceUri))
					{
						if (downloadingFiles != null)
						{
							downloadingFiles.remove(sourceUri);
							if (downloadingFiles.isEmpty()) downloadingFiles = null;
						}
						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
