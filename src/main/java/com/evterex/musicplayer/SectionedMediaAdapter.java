/*
 * Shows albums, artists and tracks in one RecyclerView list by wrapping one child adapter per
 * non-empty group, each group led by a title header row. The outer adapter keeps a flat list of
 * row types, built in the constructor in album, artist, track order, plus a map from header
 * position to Section that setSections fills. Outer positions become child positions by
 * subtracting the headers and the earlier groups' rows in front of them, and creating and binding
 * each row is handed to the child of that row's type. When a child removes an item, its observer
 * maps the change back to outer positions, and removeRows trims the row types, drops a header left
 * with no rows and shifts later headers. Each child binds themed cards, reacts to taps and opens a
 * popup menu of play, queue, playlist, edit, share and delete actions from its overflow icon.
 */
package com.evterex.musicplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Outer positions follow viewTypes: for each group present, one header row, then its item rows.
 * With 3 albums, 2 artists and 4 tracks the rows are header 0, albums 1 to 3, header 4, artists 5
 * and 6, header 7 and tracks 8 to 11, which is 12 rows in all. setSections must be called with
 * matching Sections before the list is shown. getItemCount counts headers from sections, and
 * header rows take their titles from it.
 */
public class SectionedMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row type codes stored in viewTypes and returned by getItemViewType. The code is also passed
     * on to a child's onCreateViewHolder, which ignores it because each child creates only its own
     * holder type.
     */
    private static final int SECTION_TYPE = 0;
    private static final int ALBUM_TYPE = 1;
    private static final int ARTIST_TYPE = 2;
    private static final int TRACK_TYPE = 3;

    /**
     * Each child observer writes this flag with whether that child still has rows. The flag is
     * shared by all three children, so it reflects whichever child reported last.
     */
    private boolean hasItems = true;
    /**
     * Holds one entry per outer position, headers included. It is filled in the constructor and
     * trimmed by removeRows. getItemViewType and getViewType index it directly, so a position
     * past its end throws IndexOutOfBoundsException.
     */
    private ArrayList<Integer> viewTypes;
    /**
     * Keyed by header position in the outer list. SparseArray keeps its keys in ascending order,
     * and both the scan in toDataPosition and the header ids in getItemId depend on that. The map
     * is empty until setSections runs, and removeRows replaces it with a re-keyed copy.
     */
    private SparseArray<Section> sections = new SparseArray<>();

    private Context context;
    private LayoutInflater inflater;
    private int layoutId;
    private int titleId;

    /**
     * Loaded from assets in the constructor and applied by all three child adapters. Regular is
     * used for the name and second line of each card, light for the third line.
     */
    Typeface regularFont;
    Typeface lightFont;

    /**
     * Each stays null when its list was null or empty at construction. Delegation checks for null,
     * except in getItemId, which reaches a child only for rows of that child's type, and those
     * rows exist only when the child exists.
     */
    private RecyclerView.Adapter albumAdapter;
    private RecyclerView.Adapter artistAdapter;
    private RecyclerView.Adapter trackAdapter;

    /**
     * Read by TrackPlayClickListener on each tap: "general" plays the tapped track and "cutter"
     * opens it in the editor.
     */
    String mode;

    /**
     * Describes one header row: its title, the number of item rows before its group, and its outer
     * position.
     */
    public static class Section {
        CharSequence title;
        /**
         * Number of item rows, headers not counted, before this header's group. With 3 albums and
         * 2 artists, the album, artist and track sections take 0, 3 and 5 so that the headers line
         * up with viewTypes.
         */
        int itemIndex;
        /**
         * Outer position of the header. setSections sets it, removeRows shifts it, and it is also
         * this section's key in sections.
         */
        int headerPosition;

        public Section(int itemIndex, CharSequence title) {
            this.itemIndex = itemIndex;
            this.title = title;
        }
    }

    /**
     * Child adapter for the artist group. The positions it receives are indexes into artists,
     * after toDataPosition has taken off the headers and the album rows.
     */
    private class ArtistAdapter extends SelectableAdapter {

        List<PlaylistEntry> artists;
        Activity activity;

        private ItemSelectionListener listener;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createArtistHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindArtist((ArtistHolder) holder, position);
        }

        public ArtistAdapter(ItemSelectionListener listener, List<PlaylistEntry> artists, Activity activity) {
            this.listener = listener;
            this.artists = artists;
            this.activity = activity;
        }

        /**
         * viewType is not consulted, so every holder is an artist card inflated from
         * artist_layout_test.
         */
        public ArtistHolder createArtistHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_layout_test, parent, false);
            return new ArtistHolder(activity, v, listener);
        }

        /**
         * With themeIndex 2 every card gets cardColor. Otherwise odd positions get cardColor and
         * even ones get cardColorAlt. The position is the index within the group, so the striping
         * restarts at each group.
         */
        public void bindArtist(ArtistHolder holder, final int position) {
            if(ThemeSettings.themeIndex == 2) {
                holder.card.setCardBackgroundColor(ThemeSettings.cardColor);
            } else {
                if (position % 2 != 0) {
                    holder.card.setCardBackgroundColor(ThemeSettings.cardColor);
                } else {
                    holder.card.setCardBackgroundColor(ThemeSettings.altCardColor);
                }
            }
            holder.name.setText(artists.get(position).getName());
            holder.name.setTextColor(ThemeSettings.textColor);
            holder.name.setTypeface(regularFont);
            holder.albumCount.setText(artists.get(position).getAlbumCount() + " Albums");
            holder.albumCount.setTextColor(ThemeSettings.secondaryTextColor);
            holder.albumCount.setTypeface(regularFont);
            holder.trackCount.setText(artists.get(position).getTrackCount() + " Tracks");
            holder.trackCount.setTextColor(ThemeSettings.secondaryTextColor);
            holder.trackCount.setTypeface(lightFont);
            // A selected row shows its overlay and hides the overflow icon, so its menu cannot be
            // opened while it is selected.
            holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
            // Both listeners keep the position from bind time. After a removal, removeArtist's
            // range notice rebinds the following rows, which refreshes these positions.
            holder.overflow.setOnClickListener(new ArtistOptionsClickListener(position));
            holder.card.setOnClickListener(new ArtistSongsClickListener(position));
            holder.overflow.setVisibility(isSelected(position) ? View.INVISIBLE : View.VISIBLE);

        }

        @Override
        public int getItemCount() {
            return artists.size();
        }

        /**
         * Looks up the card's views by id once, at creation; bindArtist fills them on every bind.
         */
        public class ArtistHolder extends RecyclerView.ViewHolder {
            CardView card;
            TextView name;
            TextView albumCount;
            TextView trackCount;
            Activity activity;
            ImageView overflow;
            View selectedOverlay;

            private ItemSelectionListener listener;

            public ArtistHolder(Activity activity, View itemView, ItemSelectionListener listener) {
                super(itemView);
                card = (CardView) itemView.findViewById(R.id.cv);
                name = (TextView) itemView.findViewById(R.id.playList_name);
                albumCount = (TextView) itemView.findViewById(R.id.artist_no_album);
                trackCount = (TextView) itemView.findViewById(R.id.artist_noOfSongs);
                this.activity = activity;
                overflow = (ImageView) itemView.findViewById(R.id.my_overflow);
                selectedOverlay = itemView.findViewById(R.id.selected_overlay);
                this.listener = listener;
            }
        }

        /**
         * Reads the artist at click time through the position captured at bind time, then hands it
         * to showArtistMenu.
         */
        class ArtistOptionsClickListener implements View.OnClickListener {

            final int position;

            ArtistOptionsClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                showArtistMenu(v, activity, artists.get(position));
            }

        }

        /**
         * Starts SongsUnderTest with "X" set to "Artist", plus the artist's id and its name as
         * "title".
         */
        class ArtistSongsClickListener implements View.OnClickListener {

            final int position;

            ArtistSongsClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                final Intent i = new Intent(activity, SongsUnderTest.class);
                i.putExtra("X", "Artist");
                i.putExtra("id", artists.get(position).getId());
                i.putExtra("title", artists.get(position).getName());
                activity.startActivity(i);
            }
        }

        // Show the popup menu of an artist row
        void showArtistMenu(View anchor, final Activity activity, PlaylistEntry artist) {
            // No menu opens while MainActivity.actionModeActive is set. indexOf gives the first equal
            // entry, or -1 if the artist is no longer in the list.
            if(!MainActivity.actionModeActive) {
                PopupMenu popup = new PopupMenu(activity, anchor);
                popup.inflate(R.menu.menu_non_track_no_delete);
                popup.setOnMenuItemClickListener(new ArtistMenuListener(activity, artist.getId(), artist.getName(), artists.indexOf(artist)));
                popup.show();
            }
        }

        /**
         * Holds the artist id, name and list index taken when the menu opened. Every action works
         * from these values, not from the row's current contents.
         */
        class ArtistMenuListener implements PopupMenu.OnMenuItemClickListener {

            final Activity activity;
            final Long artistId;
            final String artistName;
            final int position;

            ArtistMenuListener(Activity activity, Long artistId, String artistName, int position) {
                this.activity = activity;
                this.artistId = artistId;
                this.artistName = artistName;
                this.position = position;
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each case matches a menu item id. An id with no case is ignored and the click is
                // still reported as handled.
                switch (item.getItemId()) {

                    case R.id.cnt_menu_play_next:
                        // playNext, addToQueue and play receive the artist id with the kind
                        // "artist", not a list of track ids.
                        MediaUtils.playNext(activity, artistId, "artist");
                        break;

                    case R.id.cnt_menu_add_queue:
                        MediaUtils.addToQueue(activity, artistId, "artist");
                        break;

                    case R.id.cnt_menu_play:
                        MediaUtils.play(activity, artistId, "artist", false);
                        break;

                    case R.id.addToPlaylist:
                        Intent i1 = MediaUtils.getAddToPlaylistIntent(activity, artistId, "artist");
                        activity.startActivity(i1);
                        break;

                    case R.id.cnt_mnu_edit:
                        MediaUtils.editTags(artistId, artistName, activity, "artist");
                        break;

                    case R.id.cnt_mnu_delete:

                        // Nothing is deleted until the user taps Yes. No, or cancelling the
                        // dialog, only closes it.
                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                        alert.setTitle("Confirm Delete");
                        alert.setMessage("Are you sure you want to permanently delete the selected Artist?");
                        alert.setCancelable(true);

                        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                ContentResolver contentResolver = activity.getApplicationContext().getContentResolver();

                                // Column 0 of each cursor row is read as a track id, and the file
                                // path for each id comes from MediaUtils.getTrackInfo.
                                Cursor c = CursorFactory.queryItemsByKind(activity.getApplicationContext(), artistId, "artist");

                                while (c.moveToNext()) {

                                    Long id = c.getLong(0);

                                    final File file = new File(MediaUtils.getTrackInfo(id.toString(), activity.getApplicationContext()).getPath());

                                    boolean deleted = file.delete();

                                    // The media store row, matched on _ID, is removed only when
                                    // the file delete succeeded, so a file that could not be
                                    // deleted keeps its media store entry.
                                    if(deleted) {
                                        String selection = MediaStore.Audio.Media._ID + " LIKE ?";
                                        contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, new String[]{id.toString()});
                                    }
                                }
                                // The toast and the row removal happen however many files were
                                // deleted, including none. The cursor is closed only after the row
                                // is removed.
                                Toast.makeText(activity, "Artist Deleted", Toast.LENGTH_SHORT).show();
                                removeArtist(position);
                                MediaUtils.closeCursor(c);
                                dialog.cancel();
                            }
                        });

                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();

                            }
                        });

                        alert.create().show();
                        break;

                    case R.id.cnt_mnu_share:
                        // getShareIntent builds the share intent for the artist, and it is started
                        // as returned.
                        Intent shareIntent = MediaUtils.getShareIntent(activity, artistId, "artist");
                        activity.startActivity(shareIntent);
                        break;
                }
                // Returning true marks every menu click as consumed, unmatched ids included.
                return true;
            }
        }

        /**
         * notifyItemRemoved reaches the outer observer, which calls removeRows to update the outer
         * list. The range notice then rebinds the rows from position on, so their captured
         * positions and striping match their new places.
         */
        public void removeArtist(int position) {
            artists.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, artists.size());
        }
    }

    /**
     * Child adapter for the album group. Albums come first, so only the header is subtracted to
     * get their positions.
     */
    private class AlbumAdapter extends SelectableAdapter {

        List<MediaItem> albums;
        Activity activity;

        private ItemSelectionListener listener;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createAlbumHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindAlbum((AlbumHolder) holder, position);
        }

        public AlbumHolder createAlbumHolder(ViewGroup parent, int viewType) {
            return new AlbumHolder(activity, LayoutInflater.from(parent.getContext()).inflate(R.layout.album_layout_test, parent, false), listener);
        }

        /**
         * Uses the same striping as bindArtist. Album rows have no selection overlay and always
         * keep the overflow icon visible.
         */
        public void bindAlbum(AlbumHolder holder, final int position) {
            if(ThemeSettings.themeIndex == 2) {
                holder.card.setCardBackgroundColor(ThemeSettings.cardColor);
            } else {
                if (position % 2 != 0) {
                    holder.card.setCardBackgroundColor(ThemeSettings.cardColor);
                } else {
                    holder.card.setCardBackgroundColor(ThemeSettings.altCardColor);
                }
            }
            holder.name.setText(albums.get(position).getName());
            holder.name.setTextColor(ThemeSettings.textColor);
            holder.name.setTypeface(regularFont);
            holder.artistName.setText(albums.get(position).getArtist());
            holder.artistName.setTextColor(ThemeSettings.secondaryTextColor);
            holder.artistName.setTypeface(regularFont);
            holder.trackCount.setText(albums.get(position).getTrackCount() + " tracks");
            holder.trackCount.setTextColor(ThemeSettings.secondaryTextColor);
            holder.trackCount.setTypeface(lightFont);
            holder.card.setOnClickListener(new AlbumSongsClickListener(position));
            holder.overflow.setOnClickListener(new AlbumOptionsClickListener(position));
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }

        public AlbumAdapter(ItemSelectionListener listener, List<MediaItem> albums, Activity activity) {
            this.listener = listener;
            this.albums = albums;
            this.activity = activity;
        }

        public class AlbumHolder extends RecyclerView.ViewHolder {
            CardView card;
            TextView name;
            TextView artistName;
            TextView trackCount;
            Activity activity;
            ImageView overflow;

            private ItemSelectionListener listener;

            public AlbumHolder(Activity activity, View itemView, ItemSelectionListener listener) {
                super(itemView);
                card = (CardView) itemView.findViewById(R.id.cv);
                name = (TextView) itemView.findViewById(R.id.playList_name);
                artistName = (TextView) itemView.findViewById(R.id.album_artist);
                trackCount = (TextView) itemView.findViewById(R.id.artist_noOfSongs);
                this.activity = activity;
                overflow = (ImageView) itemView.findViewById(R.id.my_overflow);
                this.listener = listener;
            }
        }

        class AlbumOptionsClickListener implements View.OnClickListener {

            final int position;

            AlbumOptionsClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                showAlbumMenu(v, activity, albums.get(position));
            }

        }

        /**
         * Starts SongsUnderTest with "X" set to "Album", the id from getAlbumId, and the album
         * name as "title".
         */
        class AlbumSongsClickListener implements View.OnClickListener {

            final int position;

            AlbumSongsClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                final Intent i = new Intent(activity, SongsUnderTest.class);
                i.putExtra("X", "Album");
                i.putExtra("id", albums.get(position).getAlbumId());
                i.putExtra("title", albums.get(position).getName());
                activity.startActivity(i);
            }
        }

        // Show the popup menu of an album row
        void showAlbumMenu(View anchor, final Activity activity, MediaItem album) {
            // Same action-mode guard and indexOf lookup as the artist menu, here keyed on the
            // album id.
            if(!MainActivity.actionModeActive) {
                PopupMenu popup = new PopupMenu(activity, anchor);
                popup.inflate(R.menu.menu_non_track_no_delete);
                popup.setOnMenuItemClickListener(new AlbumMenuListener(activity, album.getAlbumId(), album.getName(), albums.indexOf(album)));
                popup.show();
            }
        }

        /**
         * Album counterpart of ArtistMenuListener. Its actions pass the album id with the kind
         * "album".
         */
        class AlbumMenuListener implements PopupMenu.OnMenuItemClickListener {

            final Activity activity;
            final Long albumId;
            final String albumName;
            final int position;

            AlbumMenuListener(Activity activity, Long albumId, String albumName, int position) {
                this.activity = activity;
                this.albumId = albumId;
                this.albumName = albumName;
                this.position = position;
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.cnt_menu_play_next:
                        MediaUtils.playNext(activity, albumId, "album");
                        break;

                    case R.id.cnt_menu_add_queue:
                        MediaUtils.addToQueue(activity, albumId, "album");
                        break;

                    case R.id.cnt_menu_play:
                        MediaUtils.play(activity, albumId, "album", false);
                        break;

                    case R.id.addToPlaylist:
                        Intent i1 = MediaUtils.getAddToPlaylistIntent(activity, albumId, "album");
                        activity.startActivity(i1);
                        break;

                    case R.id.cnt_mnu_edit:
                        // Unlike the artist menu, this editTags call passes no kind argument, so a
                        // different MediaUtils overload is used.
                        MediaUtils.editTags(albumId, albumName, activity);
                        break;

                    case R.id.cnt_mnu_delete:

                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                        alert.setTitle("Confirm Delete");
                        alert.setMessage("Are you sure you want to permanently delete the selected Album?");
                        alert.setCancelable(true);

                        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                ContentResolver contentResolver = activity.getApplicationContext().getContentResolver();

                                // Same flow as the artist delete: the album's tracks are queried,
                                // each file is deleted, and its media store row is removed only
                                // when that succeeded.
                                Cursor c = CursorFactory.queryItemsByKind(activity.getApplicationContext(), albumId, "album");

                                while (c.moveToNext()) {

                                    Long id = c.getLong(0);

                                    final File file = new File(MediaUtils.getTrackInfo(id.toString(), activity.getApplicationContext()).getPath());

                                    boolean deleted = file.delete();

                                    if(deleted) {
                                        String selection = MediaStore.Audio.Media._ID + " LIKE ?";
                                        contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, new String[]{id.toString()});
                                    }
                                }
                                Toast.makeText(activity, "Album Deleted", Toast.LENGTH_SHORT).show();
                                // The toast and the row removal follow the loop whatever it
                                // deleted, and the cursor is closed afterwards.
                                removeAlbum(position);
                                MediaUtils.closeCursor(c);
                                dialog.cancel();
                            }
                        });

                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();

                            }
                        });

                        alert.create().show();
                        break;

                    case R.id.cnt_mnu_share:
                        Intent shareIntent = MediaUtils.getShareIntent(activity, albumId, "album");
                        activity.startActivity(shareIntent);
                        break;
                }
                return true;
            }
        }

        /**
         * Same pair of notices as removeArtist, which the observer turns into removeRows on the
         * outer list.
         */
        public void removeAlbum(int position) {
            albums.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, albums.size());
        }
    }

    /**
     * Child adapter for the track group. Tracks come last, so toDataPosition takes off the album
     * and artist counts as well as every header before the row.
     */
    private class TrackAdapter extends SelectableAdapter {

        List<TrackInfo> tracks;
        Activity activity;

        private ItemSelectionListener listener;

        /**
         * Parallel to tracks: entry i is the queue id for track i. play receives the whole list
         * with an index, and removeTrack removes the same index from both lists so they stay
         * aligned.
         */
        public ArrayList<String> queueIds;
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTrackHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindTrack((TrackHolder) holder, position);
        }

        public TrackAdapter(ItemSelectionListener listener, List<TrackInfo> tracks, ArrayList<String> queueIds, Activity activity) {
            this.tracks = tracks;
            this.listener = listener;
            this.activity = activity;
            this.queueIds = queueIds;
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        public class TrackHolder extends RecyclerView.ViewHolder {
            CardView card;
            TextView title;
            TextView artist;
            TextView duration;
            ImageView overflow;
            Activity activity;
            View selectedOverlay;

            private ItemSelectionListener listener;

            public TrackHolder(Activity activity, View itemView, ItemSelectionListener listener) {
                super(itemView);
                card = (CardView) itemView.findViewById(R.id.cv);
                title = (TextView) itemView.findViewById(R.id.playList_name);
                artist = (TextView) itemView.findViewById(R.id.track_artist);
                duration = (TextView) itemView.findViewById(R.id.artist_noOfSongs);
                this.activity = activity;
                overflow = (ImageView) itemView.findViewById(R.id.my_overflow);
                selectedOverlay = itemView.findViewById(R.id.selected_overlay);
                this.listener = listener;
            }
        }

        public TrackHolder createTrackHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_layout_test, parent, false);
            return new TrackHolder(activity, v, listener);
        }

        /**
         * Uses the same striping as the other groups. The selection state toggles the overlay and
         * the overflow icon as in artist rows.
         */
        public void bindTrack(TrackHolder holder, final int position) {
            if(ThemeSettings.themeIndex == 2) {
                holder.card.setCardBackgroundColor(ThemeSettings.cardColor);
            } else {
                if (position % 2 != 0) {
                    holder.card.setCardBackgroundColor(ThemeSettings.cardColor);
                } else {
                    holder.card.setCardBackgroundColor(ThemeSettings.altCardColor);
                }
            }
            holder.title.setText(tracks.get(position).getTitle());
            holder.title.setTextColor(ThemeSettings.textColor);
            holder.title.setTypeface(regularFont);
            holder.artist.setText(tracks.get(position).getArtist());
            holder.artist.setTextColor(ThemeSettings.secondaryTextColor);
            holder.artist.setTypeface(regularFont);
            holder.duration.setText(tracks.get(position).getDuration());
            holder.duration.setTextColor(ThemeSettings.secondaryTextColor);
            holder.duration.setTypeface(lightFont);
            holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
            holder.card.setOnClickListener(new TrackPlayClickListener(position));
            holder.overflow.setOnClickListener(new TrackOptionsClickListener(position));
            holder.overflow.setVisibility(isSelected(position) ? View.INVISIBLE : View.VISIBLE);
        }

        /**
         * Only calls super, so attaching adds no behavior for tracks.
         */
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

        }

        /**
         * Reads mode on each tap. Any value other than "general" or "cutter" makes the tap do
         * nothing.
         */
        class TrackPlayClickListener implements View.OnClickListener {

            final int position;

            TrackPlayClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {

                if(mode.equals("general")) {
                    // play gets the whole group's queueIds and the index of the tapped track
                    // within it.
                    MediaUtils.play(activity, queueIds, position, false);
                } else if(mode.equals("cutter")) {
                    // The path from getPath() feeds both the format check and the editor's
                    // "path" extra. Playback is paused first so it is not running while the editor
                    // opens.
                    if(MediaUtils.isSupportedFormat(tracks.get(position).getPath())) {
                        if (PlayerState.isPlaying) {
                            PlayHelperFunctions.pause();
                        }
                        Intent i = new Intent(activity, RingdroidEditActivity.class);
                        i.putExtra("path", tracks.get(position).getPath());
                        activity.startActivity(i);
                    } else {
                        Toast.makeText(activity, "Sorry! This file format is not supported to cut.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * Opens the track menu for the track at the position captured at bind time.
         */
        class TrackOptionsClickListener implements View.OnClickListener {

            final int position;

            TrackOptionsClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                showTrackMenu(v, activity, tracks.get(position));
            }

        }

        // Show the popup menu of a track row
        void showTrackMenu(View anchor, final Activity activity, TrackInfo track) {
            // No menu opens in action mode. ids holds one entry, track.getSongId(), and play next,
            // queue, playlist and delete all treat that entry as the track id.
            if(!MainActivity.actionModeActive) {
                PopupMenu popup = new PopupMenu(activity, anchor);
                popup.inflate(R.menu.search_track_no_delete);
                String title = track.getTitle();
                String songId = track.getSongId();
                // indexOf finds the first equal entry. removeTrack later uses this index on both
                // tracks and queueIds.
                int position = tracks.indexOf(track);
                ArrayList ids = new ArrayList();
                ids.add(songId);
                popup.setOnMenuItemClickListener(new TrackMenuListener(activity, position, ids, title, songId, track));
                popup.show();
            }
        }

        /**
         * Holds what the actions need, all taken when the menu opened: the list index, the
         * one-entry id list, the title, the song id and the track itself.
         */
        class TrackMenuListener implements PopupMenu.OnMenuItemClickListener {

            final Activity activity;
            final int position;
            final ArrayList ids;
            final String title;
            final String songId;
            final TrackInfo track;

            TrackMenuListener(Activity activity, int position, ArrayList ids, String title, String songId, TrackInfo track) {
                this.activity = activity;
                this.position = position;
                this.ids = ids;
                this.title = title;
                this.songId = songId;
                this.track = track;
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.cnt_menu_play_next:
                        // Track actions pass the id list itself, with no kind, unlike the artist
                        // and album menus.
                        MediaUtils.playNext(activity, ids);
                        break;

                    case R.id.cnt_menu_add_queue:
                        MediaUtils.addToQueue(activity, ids);
                        break;

                    // setRingtone receives the TrackInfo object rather than its id.
                    case R.id.cnt_set_ringtone:
                        MediaUtils.setRingtone(track, activity);
                        break;

                    case R.id.cnt_menu_play:
                        // Plays queueIds from the index captured when the menu opened, the same
                        // call a tap makes in general mode.
                        MediaUtils.play(activity, queueIds, position, false);
                        break;

                    case R.id.addToPlaylist:
                        // Opens PlayListSelectionTest with the title as "songName" and the
                        // one-entry id list under "selectedIdList".
                        Intent i1 = new Intent(activity, PlayListSelectionTest.class);
                        i1.putExtra("songName", title);
                        i1.putExtra("selectedIdList", ids);
                        activity.startActivity(i1);
                        break;

                    case R.id.cnt_mnu_edit:
                        Intent i2 = new Intent(activity, EditInfoActivity.class);
                        i2.putExtra("editSongId", songId);
                        activity.startActivity(i2);
                        // startActivity returns before the new screen is created, so
                        // currentActivity is already set by the time EditInfoActivity starts.
                        MediaUtils.currentActivity = activity;
                        break;

                    case R.id.cnt_mnu_share:


                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        Uri uri = Uri.parse("file://"+track.getPath());
                        shareIntent.setType("audio/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                        activity.startActivity(Intent.createChooser(shareIntent, "Share Using"));
                        break;

                    case R.id.cnt_mnu_delete:

                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                        alert.setTitle("Confirm Delete");
                        alert.setMessage("Are you sure you want to permanently delete the selected song?");
                        alert.setCancelable(true);

                        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                ContentResolver contentResolver = activity.getApplicationContext().getContentResolver();

                                // Walks the id list, which showTrackMenu fills with exactly one
                                // String entry.
                                for(int i = 0; i < ids.size(); i++) {

                                    String id = (String) ids.get(i);

                                    final File file = new File(MediaUtils.getTrackInfo(id, activity.getApplicationContext()).getPath());

                                    boolean deleted = file.delete();

                                    if(deleted) {
                                        String selection = MediaStore.Audio.Media._ID + " LIKE ?";
                                        contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, new String[]{id});
                                    }
                                }
                                Toast.makeText(activity, "Song deleted", Toast.LENGTH_SHORT).show();
                                // The track is removed from both tracks and queueIds at the index
                                // taken when the menu opened, whether or not the file was deleted.
                                removeTrack(position);
                                dialog.cancel();
                            }
                        });

                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();

                            }
                        });

                        alert.create().show();
                        break;
                }
                return true;
            }
        }

        /**
         * queueIds is trimmed in step with tracks before the notices go out, so a later play call
         * sees matching indexes.
         */
        public void removeTrack(int position) {
            tracks.remove(position);
            queueIds.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, tracks.size());
        }
    }

    /**
     * Rebuilds the header map from the given sections. The caller's array is sorted in place, and
     * each Section object gets its headerPosition written.
     */
    public void setSections(Section[] sections) {
        this.sections.clear();

        // Sorts ascending by itemIndex so that offset counts exactly the headers placed earlier.
        // Equal itemIndex values still get distinct positions, one after the other.
        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section section, Section section1) {
                if(section.itemIndex == section1.itemIndex)
                    return 0;
                else if(section.itemIndex < section1.itemIndex)
                    return -1;
                else
                    return 1;
            }
        });

        int offset = 0; // number of headers placed before this section
        for(Section section : sections) {
            // For itemIndex 0, 3 and 5 this gives header positions 0, 4 and 7. The second header
            // has one header before it (3 + 1), the third has two (5 + 2).
            section.headerPosition = section.itemIndex + offset;
            this.sections.append(section.headerPosition, section);
            offset++;
        }
        // The whole list is redrawn because the item count changes with the number of headers.
        notifyDataSetChanged();
    }

    /**
     * Builds one child adapter per non-null, non-empty list, in album, artist, track order, and
     * appends to viewTypes a header code plus one code per item for each. activity is cast to
     * ItemSelectionListener for each child that is created, so it must implement that interface.
     * sections stays empty until setSections is called.
     */
    public SectionedMediaAdapter(Context context, int sectionLayoutId, int sectionTextViewId, String mode, List<TrackInfo> tracks, ArrayList<String> queueIds, List<PlaylistEntry> artists, List<MediaItem> albums, Activity activity) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutId = sectionLayoutId;
        titleId = sectionTextViewId;
        this.context = context;

        // The fonts are read from the activity's assets, not through context.
        regularFont = Typeface.createFromAsset(activity.getAssets(), "fonts/ProximaNova-Regular.otf");
        lightFont = Typeface.createFromAsset(activity.getAssets(), "fonts/ProximaNova-Light.otf");

        viewTypes = new ArrayList<Integer>();

        this.mode = mode;
        if (albums != null && albums.size() > 0) {
            albumAdapter = new AlbumAdapter((ItemSelectionListener) activity, albums, activity);
            // Each observer maps a child notice to outer positions by adding indexOf(ALBUM_TYPE),
            // the outer position of the group's first row. With the album header at 0, a change at
            // album index 2 becomes outer position 3.
            albumAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    hasItems = albumAdapter.getItemCount() > 0;
                    SectionedMediaAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    hasItems = albumAdapter.getItemCount() > 0;
                    SectionedMediaAdapter.this.notifyItemRangeChanged(viewTypes.indexOf(ALBUM_TYPE) + positionStart, itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    hasItems = albumAdapter.getItemCount() > 0;
                    SectionedMediaAdapter.this.notifyItemRangeInserted(viewTypes.indexOf(ALBUM_TYPE) + positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    hasItems = albumAdapter.getItemCount() > 0;
                    // Removals go through removeRows instead of a direct notice, so viewTypes and
                    // sections shrink before the list is told.
                    removeRows(viewTypes.indexOf(ALBUM_TYPE) + positionStart, itemCount);
                }
            });

            // The header code comes before the group's rows, matching a section whose itemIndex is
            // the number of item rows before the group.
            viewTypes.add(SECTION_TYPE);
            for (MediaItem album : albums) {
                viewTypes.add(ALBUM_TYPE);
            }
        }

        // Same wiring as the album group, with child positions offset by indexOf(ARTIST_TYPE).
        if (artists != null && artists.size() > 0) {
            artistAdapter = new ArtistAdapter((ItemSelectionListener) activity, artists, activity);
            artistAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    hasItems = artistAdapter.getItemCount() > 0;
                    SectionedMediaAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    hasItems = artistAdapter.getItemCount() > 0;
                    SectionedMediaAdapter.this.notifyItemRangeChanged(viewTypes.indexOf(ARTIST_TYPE) + positionStart, itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    hasItems = artistAdapter.getItemCount() > 0;
                    SectionedMediaAdapter.this.notifyItemRangeInserted(viewTypes.indexOf(ARTIST_TYPE) + positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    hasItems = artistAdapter.getItemCount() > 0;
                    removeRows(viewTypes.indexOf(ARTIST_TYPE) + positionStart, itemCount);
                }
            });

            viewTypes.add(SECTION_TYPE);
            for (PlaylistEntry artist : artists) {
                viewTypes.add(ARTIST_TYPE);
            }
        }

        // Same wiring for tracks, offset by indexOf(TRACK_TYPE). queueIds is handed to the track
        // adapter together with the list.
        if (tracks != null && tracks.size() > 0) {
            trackAdapter = new TrackAdapter((ItemSelectionListener) activity, tracks, queueIds, activity);
            trackAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    hasItems = trackAdapter.getItemCount() > 0;
                    SectionedMediaAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    hasItems = trackAdapter.getItemCount() > 0;
                    SectionedMediaAdapter.this.notifyItemRangeChanged(viewTypes.indexOf(TRACK_TYPE) + positionStart, itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    hasItems = trackAdapter.getItemCount() > 0;
                    SectionedMediaAdapter.this.notifyItemRangeInserted(viewTypes.indexOf(TRACK_TYPE) + positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    hasItems = trackAdapter.getItemCount() > 0;
                    removeRows(viewTypes.indexOf(TRACK_TYPE) + positionStart, itemCount);
                }
            });

            viewTypes.add(SECTION_TYPE);
            for (TrackInfo track : tracks) {
                viewTypes.add(TRACK_TYPE);
            }
        }
    }

    /**
     * Takes removed group rows out of viewTypes, with the group's header when the group is left
     * empty, and moves the later headers up, so the item count, row types and headers stay in
     * step. Then tells the list which rows went.
     */
    private void removeRows(int start, int count) {
        // Removing at the same index count times drops one contiguous block, because each removal
        // shifts the rest left.
        for (int i = 0; i < count; i++) {
            viewTypes.remove(start);
        }
        // A group is empty when the row before start is a header and what follows is the end of
        // the list or the next header. Example: header at 4, one artist at 5, track header at 6.
        // Removing the artist gives start 5 and count 1; afterwards indexes 4 and 5 are both
        // headers, so start becomes 4, count becomes 2, and the header is removed too.
        if (viewTypes.get(start - 1) == SECTION_TYPE && (start == viewTypes.size() || viewTypes.get(start) == SECTION_TYPE)) {
            start--;
            count++;
            viewTypes.remove(start);
            // The header's entry is keyed by its position, which equals start after the decrement.
            sections.remove(start);
        }
        // Rebuilds the map with shifted keys. Continuing the example, the track header at 6 lies
        // past start 4 and moves to 6 - 2 = 4, while headers before start keep their keys.
        // Appending in the old key order keeps the keys ascending.
        SparseArray<Section> moved = new SparseArray<>();
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.valueAt(i);
            if (section.headerPosition > start) {
                section.headerPosition -= count;
            }
            moved.append(section.headerPosition, section);
        }
        sections = moved;
        // The list is told only after viewTypes and sections both match the new layout.
        notifyItemRangeRemoved(start, count);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case SECTION_TYPE:
                return new SectionHolder(LayoutInflater.from(context).inflate(layoutId, parent, false), titleId);
            case ALBUM_TYPE:
                if(albumAdapter != null)
                    return albumAdapter.onCreateViewHolder(parent, viewType);
                break;
            case ARTIST_TYPE:
                if(artistAdapter != null)
                    return artistAdapter.onCreateViewHolder(parent, viewType);
                break;
            case TRACK_TYPE:
                if(trackAdapter != null)
                    return trackAdapter.onCreateViewHolder(parent, viewType);
                break;
            default:
                break;
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getViewType reads viewTypes, the same source as getItemViewType.
        int typeView = getViewType(position);
        System.out.println("position : " + position);
        System.out.println("sectionViewHolder : " + holder);
        System.out.println("typeView : " + typeView);

        switch (typeView) {
            // A header binds only if sections has an entry keyed at this exact position.
            // setSections and removeRows keep those keys in step with viewTypes.
            case SECTION_TYPE:
                ((SectionHolder) holder).title.setText(sections.get(position).title);
                System.out.println("title : " + sections.get(position).title);
                break;
            // Item rows are bound by their child, using the position inside that child's list.
            case ALBUM_TYPE:
                if(albumAdapter != null)
                    albumAdapter.onBindViewHolder(holder, toDataPosition(position, typeView));
                break;
            case ARTIST_TYPE:
                if(artistAdapter != null)
                    artistAdapter.onBindViewHolder(holder, toDataPosition(position, typeView));
                break;
            case TRACK_TYPE:
                if(trackAdapter != null)
                    trackAdapter.onBindViewHolder(holder, toDataPosition(position, typeView));
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Reads viewTypes directly, so it gives the right code only while viewTypes matches the
        // current rows.
        return viewTypes.get(position);
    }

    /**
     * Turns an outer position into an index in the child list for viewType, or -1 for a header.
     * With headers at 0, 4 and 7, 3 albums and 2 artists, position 6 has two headers at or before
     * it and 3 album rows in front, so 6 - 2 - 3 = 1, the second artist. Position 8 gives 8 - 3 -
     * 3 - 2 = 0, the first track.
     */
    public int toDataPosition(int sectionedPosition, int viewType) {
        if (isSectionHeader(sectionedPosition)) {
            System.out.println("if isSectionHeaderPosition : " + sectionedPosition);
            return -1;
        }

        int i = 0;
        int offset = 0;
        // Counts the headers at or before the position. The loop can stop at the first later
        // header because valueAt walks the keys in ascending order.
        while (i < sections.size() && sections.valueAt(i).headerPosition <= sectionedPosition) {
            offset--;
            i++;
            System.out.println("while i : " + i);
            System.out.println("while offset : " + offset);
        }

        // Rows of earlier groups are subtracted using the children's current counts. Album rows
        // need nothing subtracted because their group comes first.
        switch (viewType){
            case ARTIST_TYPE:
                if(null != albumAdapter){
                    offset -= albumAdapter.getItemCount();
                    System.out.println("ARTIST_TYPE offset : " + offset);
                }
                break;

            case TRACK_TYPE:
                if(null != albumAdapter){
                    offset -= albumAdapter.getItemCount();
                    System.out.println("mAlbumAdapter not null offset : " + offset);
                }

                if(null != artistAdapter){
                    offset -= artistAdapter.getItemCount();
                    System.out.println("mArtistAdapter not null offset : " + offset);
                }
                break;

            default:
                break;
        }

        return sectionedPosition + offset;
    }

    /**
     * A position counts as a header when sections has a key there; viewTypes is not consulted.
     */
    public boolean isSectionHeader(int position) {
        System.out.println("this.mSections.get(position) : " + sections.get(position));
        return sections.get(position) != null;
    }

    public int getViewType(int position) {
        System.out.println("this.typeViews.get(position) : " + viewTypes.get(position));
        return viewTypes.get(position);
    }

    /**
     * Header ids are Integer.MAX_VALUE minus the header's rank among sections, so the first header
     * gets Integer.MAX_VALUE and the second one less. Item rows take the id their child reports
     * for the mapped position.
     */
    @Override
    public long getItemId(int position) {
        long itemId;
        int viewType = getViewType(position);
        switch (viewType){
            case SECTION_TYPE:
                System.out.println("(Integer.MAX_VALUE - this.mSections.indexOfKey(position)) : " + (Integer.MAX_VALUE - sections.indexOfKey(position)));
                itemId = Integer.MAX_VALUE - sections.indexOfKey(position);
                break;

            case ALBUM_TYPE:
                itemId = albumAdapter.getItemId(toDataPosition(position, viewType));
                break;

            case ARTIST_TYPE:
                itemId = artistAdapter.getItemId(toDataPosition(position, viewType));
                break;

            case TRACK_TYPE:
                itemId = trackAdapter.getItemId(toDataPosition(position, viewType));
                break;

            default:
                itemId = 0;
                break;
        }

        return itemId;
    }

    /**
     * Sum of the children's item counts plus the number of entries in sections. Before setSections
     * is called, this leaves out the header rows that viewTypes already holds.
     */
    @Override
    public int getItemCount() {
        int count;
        count = 0;

        if (null != albumAdapter)
            count += albumAdapter.getItemCount();

        if (null != artistAdapter)
            count += artistAdapter.getItemCount();

        if (null != trackAdapter)
            count += trackAdapter.getItemCount();

        if(null != sections) {
            count += sections.size();
        }

        return count;
    }

    /**
     * Holds the title TextView, found by the text view id given to the constructor.
     */
    public static class SectionHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public SectionHolder(View itemView, int textViewId) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(textViewId);
        }
    }

}
