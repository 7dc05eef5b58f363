package cloud.torviria.fahdelkandari;

import android.widget.Toast;

final class Podcast35213$18 implements Runnable {

	final Podcast35213 this$0;

	Podcast35213$18(Podcast35213 podcast35213) {
		super();
		this$0 = podcast35213;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
