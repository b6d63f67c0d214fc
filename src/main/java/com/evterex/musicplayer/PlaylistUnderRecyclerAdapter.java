/*
 * Backs a RecyclerView that lists the tracks of one playlist, lets rows be reordered by dragging a
 * handle, and gives each row a popup menu. The adapter keeps three things in the same order: the
 * tracks list, the trackIds list of song id strings used for playback, and the MediaStore playlist
 * named by playlistId. Drags and deletes change these in place. Rows are built by createHolder and
 * filled by bindHolder. A tap on a row plays from that row, a press on the handle asks the
 * DragStartListener to start a drag, and the overflow button opens a PopupMenu whose choices
 * TrackMenuClickListener carries out.
 */
package com.evterex.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlaylistUnderRecyclerAdapter extends SelectableAdapter implements
        ItemChangeListener {
    /**
     * The caller's own list, assigned rather than copied. Moves and removals here also change it,
     * and its size is the item count.
     */
    List<TrackInfo> tracks;
    /**
     * A separate copy filled once in the constructor. Only removeTrack changes it later; moves
     * leave it in its first order.
     */
    List<TrackInfo> displayedTracks;
    Activity activity;
    Long playlistId;
    /**
     * Song id strings in the same order as tracks. MediaUtils.play takes a row position as an
     * index into this list, so every move or delete must be applied to both lists.
     */
    ArrayList<String> trackIds;
    Typeface lightTypeface;
    Typeface regularTypeface;

    public PlaylistUnderRecyclerAdapter(List<TrackInfo> tracks,
                                        ArrayList<String> trackIds, Activity activity, DragStartListener dsl, Long playlistId) {

        // Both typefaces are loaded once per adapter instead of on every bind.
        lightTypeface = Typeface.createFromAsset(activity.getAssets(),
                "fonts/ProximaNova-Light.otf");
        regularTypeface = Typeface.createFromAsset(activity.getAssets(),
                "fonts/ProximaNova-Regular.otf");
        displayedTracks = new ArrayList<>();
        this.tracks = tracks;
        displayedTracks.addAll(tracks);
        this.activity = activity;
        this.trackIds = trackIds;
        this.dragListener = dsl;
        this.playlistId = playlistId;
        MyApplication myApplication = (MyApplication) activity.getApplication();
    }

    private DragStartListener dragListener;

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    /**
     * If createHolder throws an IOException, the trace is printed and null is returned as the
     * holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PlaylistViewHolder plvh = null;
        try
        {
            plvh = createHolder(parent, viewType);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return plvh;
    }

    public PlaylistViewHolder createHolder(ViewGroup parent,
                                           int viewType) throws IOException {
        PlaylistViewHolder plh = new PlaylistViewHolder(
                activity,
                LayoutInflater
                        .from(parent.getContext())
                        .inflate(
                                R.layout.now_playing_list_inner,
                                parent,
                                false));

        return plh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PlaylistViewHolder) holder, position);
    }

    public void bindHolder(final PlaylistViewHolder holder,
                           final int position) {

        // The handle icon is tinted on every bind. SRC_ATOP repaints its visible pixels in the
        // theme's secondary text color.
        Drawable dragDrawable = activity.getResources().getDrawable(
                R.drawable.grab_material);
        dragDrawable.setColorFilter(ThemeSettings.secondaryTextColor, PorterDuff.Mode.SRC_ATOP);
        holder.dragHandle.setImageDrawable(dragDrawable);

        // A new listener is made for each bind and tied to this holder, so a drag always starts
        // for the row being pressed.
        holder.dragHandle.setOnTouchListener(new DragTouchListener(holder));


        // Theme index 2 uses a fixed, partly transparent card color. Every other theme uses its
        // own cardColor.
        if (ThemeSettings.themeIndex == 2)
            holder.cardView.setCardBackgroundColor(Color
                    .parseColor("#773D3D3D"));
        else
            holder.cardView.setCardBackgroundColor(ThemeSettings.cardColor);
        // Failures while filling the text are only logged. The text views then keep whatever they
        // showed before.
        try {
            // A null entry skips the text setup, so the row keeps the text views' current
            // contents.
            if (tracks.get(position) != null) {
                holder.nameText.setText(tracks.get(position).getTitle());
                holder.nameText.setTextColor(ThemeSettings.textColor);
                holder.nameText.setTypeface(regularTypeface);
                holder.artistText
                        .setText(tracks.get(position).getArtist());
                holder.artistText.setTextColor(ThemeSettings.secondaryTextColor);
                holder.artistText.setTypeface(regularTypeface);
                holder.durationText.setText(tracks.get(position).getDuration());
                holder.durationText.setTextColor(ThemeSettings.secondaryTextColor);
                holder.durationText.setTypeface(lightTypeface);
            }
        } catch (Exception e) {
            Log.d("PlaylistUnderRecycler", "Exception occured while setting track info ");
            Log.e("PlaylistUnderRecycler", "Exception is " + e.getMessage());
            e.printStackTrace();
        }

        // The track is taken at click time from the holder's current position, which follows drags.
        holder.overflowButton.setOnClickListener(new PopupClickListener(
                holder));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public class PlaylistViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener, Refreshable {
        TextView nameText;
        Activity activity;
        TextView artistText;
        TextView durationText;
        ImageView overflowButton;
        CardView cardView;
        ImageView dragHandle;
        LinearLayout outerLayout;

        /**
         * The row's click is handled by this holder itself. No long-click listener is registered
         * here.
         */
        public PlaylistViewHolder(Activity activity, View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cv);
            nameText = (TextView) itemView.findViewById(R.id.playList_name);
            artistText = (TextView) itemView.findViewById(R.id.track_artist);
            durationText = (TextView) itemView
                    .findViewById(R.id.artist_noOfSongs);
            this.activity = activity;
            overflowButton = (ImageView) itemView.findViewById(R.id.my_overflow);
            dragHandle = (ImageView) itemView.findViewById(R.id.drag_handle);
            outerLayout = (LinearLayout) itemView.findViewById(R.id.outerLayout);
            itemView.setOnClickListener(this);

        }


        /**
         * Left empty, so calls through Refreshable have no effect on the row.
         */
        @Override
        public void refresh() {

        }

        /**
         * getAdapterPosition reflects any drags already made. It indexes trackIds correctly
         * because onItemMove keeps that list in the same order as the rows.
         */
        @Override
        public void onClick(View v) {
            MediaUtils.play(activity, trackIds, getAdapterPosition(),
                    false);

        }


        @Override
        public void reset() {

        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }
    /**
     * A swipe dismiss changes nothing: no list, MediaStore row or notification is touched.
     */
    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * Moves one entry by removing it and then inserting it at the target index. For example, from
     * 0 to 2 turns [A,B,C,D] into [B,C,A,D]. tracks, trackIds and the MediaStore playlist all
     * get the same move, so their orders stay in step.
     */
    @Override
    public void onItemMove(int from, int to) {
        TrackInfo track = this.tracks.remove(from);
        this.tracks.add(to, track);
        // trackIds holds each track's song id, so the moved slot is refilled from the moved
        // track rather than shifting a separate string.
        String trackId = track.getSongId();
        this.trackIds.remove(from);
        this.trackIds.add(to,trackId);
        // Writes the same move to the stored playlist, so the new order is kept after this screen
        // closes.
        MediaStore.Audio.Playlists.Members.moveItem(activity.getContentResolver(), this.playlistId, from, to);
        // Tells RecyclerView that one row changed place, so it can animate the move without
        // rebinding every row.
        notifyItemMoved(from, to);
    }

    /**
     * Called with the holder whose handle was pressed; the implementer starts the drag for it.
     */
    public interface DragStartListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    class PopupClickListener implements View.OnClickListener {
        final PlaylistViewHolder holder;

        PopupClickListener(PlaylistViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // The track is looked up at click time, so the popup opens for whatever track sits in
            // this row now.
            showTrackPopup(v, activity,
                    tracks.get(holder.getAdapterPosition()));
        }
    }

    void showTrackPopup(View anchor, Activity activity,
                        final TrackInfo track) {

        // indexOf returns the first entry equal to this track, or -1 if there is none. The index
        // is fixed when the menu opens and is later used by Play and Delete.
        final int position = tracks.indexOf(track);

        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.inflate(R.menu.menu_inside_playlist);
        final String songName = track.getTitle();
        final String trackId = track.getSongId();

        // A single id is wrapped in a list because the queue and playlist actions below take lists
        // of ids.
        final ArrayList<String> selectedIdList = new ArrayList<String>();
        selectedIdList.add(trackId);
        final ArrayList<String> selectedSongList = new ArrayList<String>();
        selectedSongList.add(songName);

        popup.setOnMenuItemClickListener(new TrackMenuClickListener(activity,
                position, selectedIdList, songName, trackId, track));
        popup.show();
    }

    // Starts a drag as soon as the handle is pressed
    class DragTouchListener implements View.OnTouchListener {
        final PlaylistViewHolder holder;

        DragTouchListener(PlaylistViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the first touch-down starts a drag. Returning false leaves the event
            // unconsumed, so other handlers still receive it.
            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {

                dragListener.onStartDrag(holder);
            }

            return false;
        }
    }

    class TrackMenuClickListener implements
            PopupMenu.OnMenuItemClickListener {

        final Activity activity;
        final int position;
        final ArrayList selectedIds;
        final String songName;
        final String trackId;
        final TrackInfo track;

        /**
         * The trackId argument holds the track's song id.
         */
        TrackMenuClickListener(Activity activity, int position,
                               ArrayList selectedIds, String songName, String trackId, TrackInfo track) {
            this.activity = activity;
            this.position = position;
            this.selectedIds = selectedIds;
            this.songName = songName;
            this.trackId = trackId;
            this.track = track;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Every branch returns true, including ids that match no case, so the menu treats
            // every click as handled.
            switch (item.getItemId()) {
                case R.id.cnt_menu_play:
                    // The position saved when the menu opened indexes trackIds to choose where
                    // playback begins.
                    MediaUtils.play(activity, trackIds, position,
                            false);
                    // Playback starts from this position in trackIds, and then this screen is
                    // closed.
                    activity.finish();
                    break;
                case R.id.cnt_menu_play_next:
                    MediaUtils.playNext(activity, selectedIds);
                    break;
                case R.id.cnt_menu_add_queue:
                    MediaUtils.addToQueue(activity, selectedIds);
                    break;
                case R.id.addToPlaylist:
                    Intent addIntent = new Intent(activity,
                            PlayListSelectionTest.class);
                    addIntent.putExtra("songName", songName);
                    addIntent.putExtra("selectedIdList", selectedIds);
                    activity.startActivity(addIntent);
                    break;

                case R.id.cnt_mnu_delete:
                    // The MediaStore row is removed first. If that throws, the two local removals
                    // below are skipped and the lists stay as they were.
                    try {
                        MediaUtils.removeFromPlaylist(activity.getApplicationContext(),
                                playlistId.longValue(), Long.parseLong(trackId));
                        // remove(Object) drops the first string equal to this id, whereas
                        // removeTrack below removes by index.
                        trackIds.remove(trackId);
                        removeTrack(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("Playlist DELETE:",
                                "Cannot delete Track from playlist");
                    }

                    break;

                case R.id.cnt_set_ringtone:
                    MediaUtils.setRingtone(track, activity);
                    break;

                case R.id.cnt_mnu_edit:
                    Intent forMetaData = new Intent(activity,
                            EditInfoActivity.class);
                    forMetaData.putExtra("editSongId", trackId);
                    activity.startActivity(forMetaData);
                    // currentActivity is set after the edit screen has been started.
                    MediaUtils.currentActivity = activity;
                    break;

                case R.id.cnt_mnu_share:
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    // The share stream is a file-scheme URI built straight from the track's path.
                    Uri trackUri = Uri.parse("file://" + track.getPath());
                    share.setType("audio/*");
                    share.putExtra(Intent.EXTRA_STREAM, trackUri);
                    share.putExtra(Intent.EXTRA_TITLE, songName);
                    activity.startActivity(Intent.createChooser(share,
                            "Share Using"));
                    break;
            }
            return true;
        }
    }

    /**
     * Removes one row from both track lists and refreshes the list. A negative position, such as
     * -1 from indexOf, is ignored.
     */
    public void removeTrack(int position) {
        if (position >= 0) {
            // Removal by equality drops the first matching entry in displayedTracks. That entry's
            // index can differ from position after drags.
            displayedTracks.remove(tracks.get(position));
            tracks.remove(position);
            notifyItemRemoved(position);
            // Rebinds rows from the removed index onward. For example, removing index 1 from five
            // tracks leaves four, and the call asks for four items starting at index 1.
            notifyItemRangeChanged(position, tracks.size());
        }
    }
}
