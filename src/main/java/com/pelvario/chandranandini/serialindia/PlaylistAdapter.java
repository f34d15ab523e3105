/*
 * Binds each row to the playlist item at its position and reports taps and long presses back
 * through the two listener interfaces, reading the holder's adapter position when the event
 * happens rather than when the row was created. The playlist reference is the caller's own object,
 * and setPlaylist swaps it and rebinds every row. The highlight is computed from playerState only
 * during binding, so a change of state shows only once the rows are rebound.
 */
package com.pelvario.chandranandini.serialindia;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items as rows (title and description). The current row is marked
 * (activated, bold title) while the player is playing, preparing or paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** Row tap. */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /** Long press on a row; the screen adds menu items with itemId = position. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null. getItem and getItemCount then answer null and 0, so onBindViewHolder, which
     * reads it unguarded, is not called.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context c, OnItemClickListener click, ContextMenuListener menu, Playlist p, int rowLayoutRes) {
        inflater = LayoutInflater.from(c);
        clickListener = click;
        menuListener = menu;
        playlist = p;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself; parent is
        // passed only so the row's layout params are built for it.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so a row moved after binding reports its
                // current index.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        AudioService.PlayerState state = playlist.playerState;
        // A row is current only when its index matches and the player is Playing, Preparing or
        // Paused; in any other state the matching row is drawn normal too.
        boolean current = playlist.isCurrentIndex(position)
                && (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing
                        || state == AudioService.PlayerState.Paused);
        holder.itemView.setActivated(current);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
