/*
 * Backs a RecyclerView with a Playlist that can be null or swapped at any time; with no playlist
 * it shows no rows and getItem gives null. Each holder gets its tap and context-menu listeners
 * once, when it is created. Those listeners read the holder's adapter position only when the event
 * fires, so a reused holder reports the row it shows now. Binding fills the texts, the activated
 * state from playlist.isCurrent, and a cached mark that depends on a file existing at the
 * AudioCacheMap path for the item's uri.
 */
package com.mivorio.dev641155.app653382;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

/**
 * Rows of a playlist screen: one row a track with its title and description, the current track's
 * row activated. A tap selects the track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * Given the adapter position of the tapped row, which RecyclerView reports as NO_POSITION
     * while that row is leaving the data.
     */
    public interface TrackSelectionListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackSelectionListener selectionListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it; null is allowed and counts as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectionListener selectionListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectionListener = selectionListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int index) {
        return playlist == null ? null : playlist.getItem(index);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound rather than only changed ranges.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Attach is false because RecyclerView adds the row to the parent itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not when the holder is created, because one
                // holder is bound to many positions over its life.
                selectionListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, both true and false, because a recycled holder keeps the activated
        // state of the row it showed before.
        holder.itemView.setActivated(playlist.isCurrent(position));
        // A remote track whose file is in the cache is marked; the mark goes with the file.
        boolean cached = item.isDownloadable() && new File(new AudioCacheMap().createPath(item.uri)).exists();
        // GONE leaves no gap for an uncached row; both branches are needed so a recycled row drops
        // a stale mark.
        holder.cached.setVisibility(cached ? View.VISIBLE : View.GONE);
    }

    /**
     * Finds the three text views once per inflated row, so binding does no view look-ups.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView cached;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.audio_row_title);
            description = row.findViewById(R.id.audio_row_description);
            cached = row.findViewById(R.id.audio_row_cached);
        }
    }
}
