/*
 * Runs a download queue on the IntentService worker thread. onHandleIntent handles each start
 * intent in order, streams the HTTP body into a sibling .part file and reports each stage as a
 * local broadcast. Cancel requests skip that queue: onStartCommand records them on the main thread
 * in a concurrent map. The worker checks that map before starting and between reads.
 */
package cloud.torviria.fahdelkandari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request after another, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras. A CANCEL is
 * seen in onStartCommand, ahead of the queue, and cancels the queued or running download of its
 * uri that was requested before it (TIMESTAMP). The file is written beside TO_PATH and renamed when
 * complete, so a file at TO_PATH is always whole and is kept unless OVERWRITE is set.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "cloud.torviria.fahdelkandari.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "cloud.torviria.fahdelkandari.FileDownloader.broadcast.";
	private static final String EXTRA = "cloud.torviria.fahdelkandari.extra.";
	/**
	 * Latest cancel time per uri; entries are never removed, so they last as long as this service
	 * instance.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// With no TIMESTAMP the cancel time is Long.MAX_VALUE, which cancels every request for
			// that uri, whenever it was made.
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
		}
		return super.onStartCommand(intent, flags, startId);
	}
	private boolean isCancelled(String uri, long timestamp)
	{
		Long cancelTime = cancelTimes.get(uri);
		// Requests made at or before the cancel are stopped: a cancel at 500 stops a request
		// stamped 500 but not one stamped 501. A request with no TIMESTAMP counts as 0, so any
		// cancel of its uri stops it.
		return cancelTime != null && cancelTime >= timestamp;
	}
	private Intent result(String name, Intent request)
	{
		// Every request extra is copied onto the result, so receivers can tell which uri and path
		// a broadcast is about.
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}
	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	private void sendProgress(Intent request, long bytes, long total)
	{
		send(result("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The cancel intent still enters the queue through super.onStartCommand and is dropped
		// here.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		if (isCancelled(uri, timestamp))
		{
			send(result("CANCELLED", intent));
			return;
		}
		if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
		{
			send(result("DOWNLOADED", intent));
			return;
		}
		send(result("DOWNLOADING", intent));
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(uri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status outside 200 to 299 ends as ERROR, with the code and message in the text.
			if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any ";" is compared, lowercased, so "Audio/MPEG;
			// charset=x" matches a list entry "audio/mpeg"; list entries must be lowercase to
			// match.
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				throw new IOException("Unacceptable content type " + type + ": " + uri);
			}
			long total = connection.getContentLength();
			long bytes = 0;
			long sentBytes = 0;
			// Progress is sent every 1% of a known length (5,000,000 bytes gives a step of 50,000)
			// or every 256 KiB when getContentLength returns -1 for an unknown length.
			long step = (total > 0) ? Math.max(total / 100, 1) : 262144;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					// Checked before each chunk is written, so a cancel costs at most one more
					// read.
					if (isCancelled(uri, timestamp))
					{
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					bytes += count;
					if (bytes - sentBytes >= step)
					{
						sendProgress(intent, bytes, total);
						sentBytes = bytes;
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			if (cancelled)
			{
				part.delete();
				send(result("CANCELLED", intent));
				return;
			}
			// Sends the last figures if the final chunk did not cross a step, so listeners always
			// see the full count.
			if (bytes != sentBytes) sendProgress(intent, bytes, total);
			if (!part.renameTo(target)) throw new IOException("Cannot write " + target);
			send(result("DOWNLOADED", intent));
		}
		catch (IOException e)
		{
			// Any failure, including a failed rename, removes the partial file before ERROR is
			// sent.
			part.delete();
			String message = e.getMessage();
			send(result("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", (message != null) ? message : e.toString()));
		}
		finally
		{
			if (connection != null) connection.disconnect();
		}
	}
}
