/*
 * Binds each TrackInfo of the play queue to a card and shows the row at
 * PlaybackState.currentPosition in the accent colour. songs and PlaybackState.queueIds are kept
 * index for index: both onItemMove and onItemDismiss change both lists, then shift currentPosition
 * so it follows the right song. A tap on a row sets currentPosition and plays. A touch-down on the
 * drag handle hands the holder to dragListener, and finished drags and swipes come back through
 * onItemMove and onItemDismiss.
 */
package com.evterex.musicplayer;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the play queue (NowPlayingListTest). The current song's title is in the accent colour.
 * A tap plays that row; a drag reorders the queue and a swipe removes the row from it
 * (DragSwipeCallback).
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> implements
        ItemChangeListener {
    /**
     * The queue's tracks, at the same indexes as PlaybackState.queueIds.
     */
    List<TrackInfo> songs;
    PlaylistUnderRecyclerAdapter.DragStartListener dragListener;
    Activity activity;

    public SongListAdapter(List<TrackInfo> songs, PlaylistUnderRecyclerAdapter.DragStartListener dragListener,
                           Activity activity) {
        this.songs = songs;
        this.dragListener = dragListener;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongViewHolder(LayoutInflater.from(activity)
                .inflate(R.layout.now_playing_list_inner, parent, false));
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        TrackInfo song = songs.get(position);
        // Colours are read from ThemeSettings at every bind, so a theme change shows once rows are
        // rebound.
        holder.cardView.setCardBackgroundColor(ThemeSettings.cardColor);
        holder.nameText.setText(song.getTitle());
        holder.nameText.setTextColor(position == PlaybackState.currentPosition
                ? ThemeSettings.accentColor : ThemeSettings.textColor);
        holder.artistText.setText(song.getArtist());
        holder.artistText.setTextColor(ThemeSettings.secondaryTextColor);
        holder.durationText.setText(song.getDuration());
        holder.durationText.setTextColor(ThemeSettings.secondaryTextColor);
    }

    /**
     * A drag from one row to another moves the song in the queue; the current position follows
     * the current song.
     */
    @Override
    public void onItemMove(int from, int to) {
        // Both lists get the same remove-then-insert, so their indexes stay matched.
        songs.add(to, songs.remove(from));
        PlaybackState.queueIds.add(to, PlaybackState.queueIds.remove(from));
        int current = PlaybackState.currentPosition;
        if (from == current) {
            PlaybackState.currentPosition = to;
        } else if (from < current && to >= current) {
            PlaybackState.currentPosition--;
        } else if (from > current && to <= current) {
            PlaybackState.currentPosition++;
        }
        notifyItemMoved(from, to);
    }

    /**
     * A swipe removes the song from the queue. Removing the current song makes the next one
     * current (the previous one when it was the last) and starts it, or pauses when none is left.
     */
    @Override
    public void onItemDismiss(int position) {
        boolean wasCurrent = position == PlaybackState.currentPosition;
        songs.remove(position);
        PlaybackState.queueIds.remove(position);
        // Removing a row before the current one shifts it down by one. If the current last row is
        // removed, the index now equals the size and steps back to the previous song. Example:
        // size 3, current 2, dismiss 2 gives current 1. Dismissing the only song leaves index 0 on
        // an empty queue.
        if (position < PlaybackState.currentPosition
                || (PlaybackState.currentPosition == PlaybackState.queueIds.size() && PlaybackState.currentPosition > 0)) {
            PlaybackState.currentPosition--;
        }
        // Removing any other row leaves playback untouched.
        if (wasCurrent) {
            if (PlaybackState.queueIds.isEmpty()) {
                PlayHelperFunctions.pause();
            } else {
                PlayHelperFunctions.play();
            }
            PlayHelperFunctions.notifyStateChanged();
        }
        // Only the removed row is notified; other rows keep their bound colours until rebound.
        notifyItemRemoved(position);
    }

    class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnTouchListener, Refreshable {
        CardView cardView;
        TextView nameText;
        TextView artistText;
        TextView durationText;

        SongViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cv);
            nameText = (TextView) itemView.findViewById(R.id.playList_name);
            artistText = (TextView) itemView.findViewById(R.id.track_artist);
            durationText = (TextView) itemView.findViewById(R.id.artist_noOfSongs);
            // Queue rows use the shared layout but hide its overflow menu.
            itemView.findViewById(R.id.my_overflow).setVisibility(View.GONE);
            ImageView dragHandle = (ImageView) itemView.findViewById(R.id.drag_handle);
            dragHandle.setOnTouchListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            PlaybackState.currentPosition = getAdapterPosition();
            PlayHelperFunctions.play();
            PlayHelperFunctions.notifyStateChanged();
            // Rebinds every row, so the previous row loses the accent colour and the tapped one
            // gains it.
            notifyDataSetChanged();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The drag starts at once on touch-down, with no long press. Returning false lets the
            // touch go on to other handlers.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                dragListener.onStartDrag(this);
            }
            return false;
        }

        /**
         * refresh switches the card to the alternate colour and reset switches it back.
         */
        @Override
        public void refresh() {
            cardView.setCardBackgroundColor(ThemeSettings.altCardColor);
        }

        @Override
        public void reset() {
            cardView.setCardBackgroundColor(ThemeSettings.cardColor);
        }
    }
}
