/*
 * Binds a Playlist to RecyclerView rows. Each row's text comes from the playlist and from a
 * MetadataListener that reports cache state. Taps and long presses go to two callbacks, identified
 * by adapter position. The playlist and the listener can both be swapped later, and each swap
 * redraws every row.
 */
package cloud.torviria.fahdelkandari;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows the episode title and a status word. The current track
 * shows the playlist's player state (Stopped shows none); other rows, and a stopped current one,
 * show the cache status of their uri (NONE, PLAYING, STREAMING and PAUSED show none). A tap reports the row to the click
 * listener; a long press opens a context menu that the menu listener fills in.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.RowHolder> {

	public interface EpisodeClickListener {
		void onEpisodeClick(int position);
	}

	public interface EpisodeMenuListener {
		void onCreateEpisodeContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final EpisodeClickListener clickListener;
	private final EpisodeMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * Both word arrays are indexed by enum ordinal, so each resource array needs one entry per
	 * constant, in declaration order; a shorter array throws once a later constant is shown.
	 */
	private final String[] cacheStatusWords;
	private final String[] playerStateWords;
	private Playlist playlist;
	private MetadataListener cacheListener;

	public EpisodeListAdapter(Context context, EpisodeClickListener clickListener, EpisodeMenuListener menuListener,
			Playlist playlist, MetadataListener cacheListener, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cacheListener = cacheListener;
		this.rowLayoutRes = rowLayoutRes;
		cacheStatusWords = context.getResources().getStringArray(R.array.episode_cache_status);
		playerStateWords = context.getResources().getStringArray(R.array.episode_player_state);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCacheListener(MetadataListener cacheListener) {
		this.cacheListener = cacheListener;
		notifyDataSetChanged();
	}

	/** The AudioItem at the position, or null. */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// With no playlist there are no rows, so onBindViewHolder is not asked to bind one while
		// the playlist is null.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		String status = "";
		// An empty player-state word leaves status empty, so the row falls through to the cache
		// status below; that is how a stopped current track still shows its download state.
		if (playlist.isCurrentIndex(position)) {
			status = playerStateWords[playlist.playerState.ordinal()];
		}
		if (status.isEmpty() && item != null && cacheListener != null) {
			status = cacheStatusWords[cacheListener.getStatus(item.uri).ordinal()];
		}
		// A missing item clears the title rather than leaving a recycled row's old text.
		holder.title.setText(item != null ? item.title : null);
		// Always set, even when empty, so a recycled holder never keeps another row's status.
		holder.status.setText(status);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView status;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.episode_row_title);
			status = row.findViewById(R.id.episode_row_status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read when the row is tapped, not when it was bound, so it follows
			// later inserts and moves.
			clickListener.onEpisodeClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The row only supplies its current position; filling the menu is left wholly to the
			// listener.
			menuListener.onCreateEpisodeContextMenu(menu, getAdapterPosition());
		}
	}
}
