/*
 * Binds a Playlist to RecyclerView rows: getItemCount and onBindViewHolder read the playlist
 * directly, so replacing it must go through setPlaylist to redraw. Listeners are attached once per
 * row view and look up the row's position when the event happens, because a recycled view is
 * rebound to other positions.
 */
package com.lanraro.maher;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per playlist item: its title, and on the current row the list's playback state.
 * A tap goes to the click listener. A long press opens the row's context menu, filled by the
 * context menu listener; the chosen entry reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView state;

		RowHolder(View row) {
			super(row);

			title = (TextView) row.findViewById(R.id.title);
			state = (TextView) row.findViewById(R.id.state);
		}
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinding every row is the only path here that refreshes the titles and the state text.
		notifyDataSetChanged();
	}

	/**
	 * null for a position outside the list.
	 */
	public AudioItem getItem(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.itemAt(position) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist gives no rows, so onBindViewHolder, which does not check for null, is
		// only called while a playlist is set.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is being
				// removed or updates are pending; getItem returns null for it.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});

		// A view with this listener opens its context menu on a long press, and the menu's
		// choice goes through the window to the activity.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});

		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem audioItem = playlist.itemAt(position);
		holder.title.setText(audioItem.title);
		// Other rows get an empty string explicitly, because a recycled view may still show an
		// earlier row's state; the text is the enum name, such as Stopped.
		holder.state.setText(playlist.isPlayingIndex(position) ? playlist.playbackState.name() : "");
	}
}
