/*
 * A Runnable bound to one activity and intent, so starting that screen can be deferred and run
 * later by whatever holds it.
 */
package cloud.torviria.fahdelkandari;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen when run; the screens hand it to AdManager.showInterstitial, which runs it after
 * the interstitial.
 */
public class PendingActivityStart implements Runnable {

	private final Activity activity;
	private final Intent intent;

	public PendingActivityStart(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
