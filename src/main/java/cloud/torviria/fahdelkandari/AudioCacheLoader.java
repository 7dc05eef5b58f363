/*
 * An IntentService that loads one cache map from disk on its worker thread and makes it available
 * to AudioCacheService. Each request is answered with a local broadcast whose action ends in the
 * outcome.
 */
package cloud.torviria.fahdelkandari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME, registers the map under that name
 * (AudioCacheService.registerCacheMap) and answers LOADED, FILE_NOT_FOUND or ERROR with the
 * request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FILENAME");
		String result = "LOADED";
		try
		{
			// The map is registered only when load succeeds; a missing or unreadable file leaves
			// the registry untouched.
			AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(this, fileName));
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		// putExtras copies every extra of the request, so receivers get FILENAME, MERGE_AND_DELETE
		// and anything else the sender put in.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cloud.torviria.fahdelkandari.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
