/*
 * Binds each track of a Playlist to an audio_track_row view. Title, description and the
 * current-track flag are read from the playlist at bind time, so the adapter keeps no copy of the
 * items. Row taps and context-menu creation are forwarded to the two listeners given at
 * construction, using the holder's live adapter position. setPlaylist swaps the source and redraws
 * every row, and a null playlist gives an empty list.
 */
package com.cyrevik.ahmed_alajmi;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description. The playlist's current
 * track is shown activated with a bold title. A tap goes to TrackClickListener; a long press opens
 * the row's context menu, which TrackContextMenuListener fills, so its items reach the activity's
 * onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * Not final and package-visible, because setPlaylist replaces it. Null is allowed and gives
     * zero rows.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the titles, the count and the current index may all differ in
        // the new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as empty, so the list can exist before a playlist is known.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Each value falls back to null or false on its own, so a missing playlist or item gives a
        // blank, non-bold, non-activated row. A recycled row must have its text, typeface,
        // visibility and activation reset, and every line below does this.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        boolean current = playlist != null && playlist.isCurrentIndex(position);

        holder.titleView.setText(title);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(description);
        // A null or empty description hides the view entirely. For example, "" gives GONE and "x"
        // gives VISIBLE.
        holder.descriptionView.setVisibility(
                description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(current);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            // The position is read when the event comes, so rows moved since binding still
            // report where they are now (NO_POSITION, -1, while the list is being rebuilt).
            itemView.setOnClickListener(v -> clickListener.onTrackClick(getAdapterPosition()));
            itemView.setLongClickable(true);
            itemView.setOnCreateContextMenuListener((menu, v, menuInfo) ->
                    contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition()));
        }
    }
}
