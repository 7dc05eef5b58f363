/*
 * Reuses the episode screen unchanged and swaps only the playlist source.
 */
package cloud.torviria.fahdelkandari;

/**
 * The episode screen of Podcast35213: the same screen, reading its own manager's playlist.
 */
public class Podcast35213_Episode extends Podcast26218_Episode {

	@Override
	protected Playlist getPlaylist() {
		return Podcast35213_PlaylistManager.getCurrentPlaylist();
	}
}
