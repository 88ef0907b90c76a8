/*
 * Shows a playlist's tracks as RecyclerView rows, reading each row's text and current-track mark
 * from the Playlist at bind time. Taps and long presses are passed as adapter positions to the two
 * listeners given at construction, which decide what to play or which menu items to add.
 * setPlaylist swaps the shown playlist and redraws every row; with a null playlist no rows are
 * shown.
 */
package com.gardaria.songs.lasthits;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: the track title and description, the current track marked. A tap plays the
 * row's track and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface ContextMenuListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final TrackClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * Read on each bind, so rows show this object's items and current index; assigning it directly
	 * skips the redraw that setPlaylist does.
	 */
	Playlist playlist;

	public PlaylistAdapter(
			final Context ctx,
			final TrackClickListener onClick,
			final ContextMenuListener onMenu,
			final Playlist p) {
		context = ctx;
		clickListener = onClick;
		menuListener = onMenu;
		playlist = p;
	}

	void setPlaylist(final Playlist p) {
		playlist = p;
		// The whole list is redrawn because the new playlist may differ in size and current track.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
	}

	@Override
	public void onBindViewHolder(final TrackViewHolder holder, final int position) {
		// getItem returns null for an out-of-range position, so such a row shows blank text
		// instead of failing.
		final AudioItem item = playlist.getItem(position);
		final boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Colour 0 is fully transparent, clearing a highlight that a recycled row may still carry
		// from an earlier bind.
		holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.row_current) : 0);
		holder.itemView.setSelected(current);
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackViewHolder(final View view) {
			super(view);
			title = view.findViewById(R.id.row_title);
			description = view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View v) {
			// getAdapterPosition can be NO_POSITION (-1) while the adapter is updating; the
			// listener receives it unchanged.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.populateContextMenu(menu, getAdapterPosition());
		}
	}
}
