/*
 * Fills an episode screen from the playlist the manager currently holds. The index from the
 * launching intent picks the item, and that item's title, date and description go into the three
 * text views. Subclasses change only getPlaylist, so they can read another manager's playlist.
 */
package cloud.torviria.fahdelkandari;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows one episode (title, date, description) of the manager's current playlist; the list screen
 * hands the playlist over before it starts this screen with the "TRACK_INDEX" extra.
 */
public class Podcast26218_Episode extends AndromoActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Playlist playlist = getPlaylist();
		// Without the extra the index is -1. With no playlist the item is null, and the views keep
		// whatever the layout shows.
		AudioItem item = playlist != null ? playlist.getItem(getIntent().getIntExtra("TRACK_INDEX", -1)) : null;
		if (item != null) {
			((TextView) findViewById(R.id.episode_title)).setText(item.title);
			((TextView) findViewById(R.id.episode_date)).setText(item.date);
			((TextView) findViewById(R.id.episode_description)).setText(item.description);
		}
	}

	/**
	 * The one hook subclasses override to name their own manager.
	 */
	protected Playlist getPlaylist() {
		return Podcast26218_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.podcast_episode);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
