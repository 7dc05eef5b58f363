/*
 * Static connectivity check: isConnected asks the system connectivity service for the active
 * network on every call, so the answer is never cached; init has to run first.
 */
package cloud.torviria.fahdelkandari;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the ConnectivityManager of the application context that AudioCacheService hands
 * over in its onCreate; without it there is no network.
 */
public final class NetworkState {
	private static Context appContext;

	static void init(Context context)
	{
		// The application context is kept, not the one passed in, so the static field never holds
		// an activity.
		appContext = context.getApplicationContext();
	}
	private static NetworkInfo activeNetwork()
	{
		if (appContext == null) return null;
		ConnectivityManager manager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (manager != null) ? manager.getActiveNetworkInfo() : null;
	}
	public static boolean isConnected()
	{
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}
}
