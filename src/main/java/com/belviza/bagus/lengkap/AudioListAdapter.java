/*
 * Rows read everything from the shared Playlist at bind time, so they show old data until the
 * adapter is notified; setPlaylist does that by refreshing every row. Clicks and context menus are
 * handed back as adapter positions to the two listeners given at construction.
 */
package com.belviza.bagus.lengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description, and the playlist's
 * current track carries a mark that tells playing from not playing. A tap plays the row; a long
 * press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {
    interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    Playlist playlist;

    AudioListAdapter(Context context, OnTrackClickListener clickListener,
                     OnTrackContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // No playlist means an empty list, so a screen may create the adapter before its playlist
        // is ready.
        return playlist != null ? playlist.getTrackCount() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Only called for positions below getItemCount, so the playlist is non-null here.
        AudioItem item = playlist.getTrack(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        if (playlist.isCurrentIndex(position)) {
            // Only Playing shows track_playing; Paused, Preparing and Stopped all show
            // track_paused.
            holder.indicator.setImageResource(playlist.playerState == AudioService.State.Playing
                    ? R.drawable.track_playing : R.drawable.track_paused);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            // The else branch is needed because recycled rows keep their previous indicator;
            // INVISIBLE keeps the row's space, so the text does not shift when the mark moves.
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            indicator = (ImageView) row.findViewById(R.id.row_indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data set is
            // changing, and the listener then receives that value.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
