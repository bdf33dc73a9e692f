/*
 * Shows each item of a Playlist as a row, taking the row count and contents from the playlist.
 * Each bind wires the row's click and context-menu events to the two listeners, passing that row's
 * position. A null playlist shows no rows, and setPlaylist swaps the playlist and redraws
 * everything.
 */
package com.zentetix.maro2107;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows that report clicks and build their own context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * Told when a row is clicked.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * Fills the context menu of a long-pressed row.
	 */
	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;

	private final ItemClickListener clickListener;

	private final ContextMenuListener menuListener;

	private final int rowLayoutResId;

	private Playlist playlist;

	PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayoutResId) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/**
	 * Rebinds every row, which also refreshes the positions captured by their listeners.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, final int position) {
		AudioItem item = getItem(position);
		// An item with an empty title shows its uri instead. An empty description is set to GONE
		// so it takes no space in the row.
		holder.title.setText(item.title.isEmpty() ? item.uri : item.title);
		holder.description.setText(item.description);
		holder.description.setVisibility(item.description.isEmpty() ? View.GONE : View.VISIBLE);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is fixed when the row is bound, and only a later rebind updates it.
				clickListener.onItemClick(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				menuListener.onCreateItemContextMenu(menu, position);
			}
		});
	}

	/**
	 * A row's title and description views.
	 */
	static class RowHolder extends RecyclerView.ViewHolder {

		final TextView title;

		final TextView description;

		/**
		 * Looks up both views once per holder, so every row layout must contain title_text and
		 * description_text.
		 */
		RowHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.title_text);
			description = (TextView) itemView.findViewById(R.id.description_text);
		}
	}
}
