package com.ralvezo.itzymusicfree.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list: each shows the track's title and description and is activated when
 * it is the playlist's current track. A tap asks to play the track; a long press opens its
 * context menu, whose choice reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener trackClickListener;
    private final OnTrackContextMenuListener trackContextMenuListener;
    /**
     * Null shows no rows: getItemCount is then 0, so no row is bound.
     */
    Playlist playlist;

    PlaylistAdapter(Context context, OnTrackClickListener trackClickListener,
                    OnTrackContextMenuListener trackContextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.trackContextMenuListener = trackContextMenuListener;
        this.playlist = playlist;
    }

    /** Shows another playlist (or the same one changed) and redraws the rows. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, which also moves the activated mark to the current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, so a recycled row never keeps an old mark.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position captured at bind time; it is updated only when the row is bound
                // again.
                trackClickListener.onTrackClick(position);
            }
        });
        // Setting the listener also makes the row long-clickable.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The index lets the listener fill the menu for this track.
                trackContextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        });
    }

    /** One row: the title and description texts of the playlist_item layout. */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_row_title);
            description = itemView.findViewById(R.id.track_row_description);
        }
    }
}
