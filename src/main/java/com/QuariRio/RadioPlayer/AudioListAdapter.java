/*
 * Each bind reads two sources: the adapter's playlist, for the item and the current-row mark, and
 * the registry's map for audio_cache.dat, looked up by the track's url for the state text. A row
 * layout may lack any of the three text views, so each is filled only when found. Taps and context
 * menus reach the screen as adapter positions, not items, and the position is read at event time.
 */
package com.QuariRio.RadioPlayer;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a station screen's list, a row per track from the screen's own row layout:
 * the title, the description and the track's state (playing, paused, downloading, offline), with
 * the current track marked. Taps and context menus go to the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	/** The cache map that every screen opens; it holds each track's state. */
	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * Background of the row the playlist reports as current; every other row is set transparent.
	 */
	private static final int CURRENT_ROW_COLOR = Color.rgb(0xBB, 0xDE, 0xFB);

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	/**
	 * A field is null when the row layout has no view with that id; onBindViewHolder checks each
	 * one before use.
	 */
	static final class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final TextView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (TextView) row.findViewById(R.id.row_state);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * Replaced by setPlaylist; while null the list shows no rows.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at position, or null. */
	public Object getItem(int position) {
		// The index check means a stale or out-of-range position yields null without calling
		// getItem; callers cast the result.
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Read at tap time, not when the holder is made, because the holder is reused for
				// other positions; NO_POSITION comes while the adapter has no position for the
				// row, e.g. after notifyDataSetChanged and before the next layout, and the tap is
				// then dropped.
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION && clickListener != null) {
					clickListener.onItemClick(position);
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				// Looked up when the menu opens, for the same reason as taps.
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
					contextMenuListener.onCreateContextMenu(menu, position);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = (AudioItem) getItem(position);
		if (item == null) {
			// A position the playlist does not hold leaves the row showing what it was last bound
			// to.
			return;
		}
		if (holder.title != null) {
			holder.title.setText(item.title);
		}
		if (holder.description != null) {
			holder.description.setText(item.description);
			// Hidden when the description is null or empty so the row does not keep a blank line.
			holder.description.setVisibility(item.description != null && item.description.length() > 0
					? View.VISIBLE : View.GONE);
		}
		if (holder.state != null) {
			String state = stateText(item);
			holder.state.setText(state);
			// Gone when stateText gives "", e.g. for a track the cache map has no entry for.
			holder.state.setVisibility(state.isEmpty() ? View.GONE : View.VISIBLE);
		}
		// Set on every bind, both ways, so a recycled row does not keep the highlight of the row
		// it showed before.
		holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
	}

	private String stateText(AudioItem item) {
		// Fetched on each bind, so the row shows the registry as it is at that moment; with no map
		// registered the row shows no state.
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		// getItem gives CacheItem.empty() for an unknown url, so cached is null only when there is
		// no map or no url.
		CacheItem cached = cache != null && item.url != null ? cache.getItem(item.url) : null;
		if (cached == null) {
			return "";
		}
		switch (cached.state) {
			case PLAYING:
				return context.getString(R.string.row_playing);
			case STREAMING:
				return context.getString(R.string.row_streaming);
			case PAUSED:
				return context.getString(R.string.row_paused);
			case QUEUED:
				return context.getString(R.string.row_queued);
			case DOWNLOADING:
				// The progress is formatted into the string, e.g. progress 42 fills the
				// placeholder of row_downloading with 42.
				return context.getString(R.string.row_downloading, cached.progress);
			case ERROR:
				return context.getString(R.string.row_error);
			default:
				// Every other state, DOWNLOADED among them, shows offline when the item is saved
				// or downloaded, and nothing otherwise.
				return cached.saved || cached.state == CacheItem.CacheState.DOWNLOADED
						? context.getString(R.string.row_offline) : "";
		}
	}
}
