/*
 * Shows one RecyclerView row per item of the current playlist, with title and description, and
 * marks the current track in bold on a highlight color. Each ViewHolder forwards taps and
 * long-press context menus to the adapter's listeners, giving the row's adapter position.
 * setPlaylist swaps the playlist and redraws every row.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, with its title and description; the current track is marked. A tap
 * plays the row, and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Resolved once here so binding a row needs no resource lookup.
     */
    private final int currentColor;
    /**
     * May be null, in which case getItemCount gives 0 and no row is bound.
     */
    Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                    Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        currentColor = ContextCompat.getColor(context, R.color.current_track);
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A whole refresh is needed because both the row count and the marked row can change with
        // the new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Compared against the playlist's currentIndex at bind time, so after the current track
        // changes, rows refresh only when the adapter is notified.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Both branches set the style and color, so a recycled holder never keeps the marker of
        // the row it showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setBackgroundColor(current ? currentColor : Color.TRANSPARENT);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            view.setOnClickListener(this);
            // Registering this listener lets a long press on the row build a context menu through
            // onCreateContextMenu.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's place in the adapter's data now, not the position
            // it was bound with, so later insertions or removals are accounted for.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
