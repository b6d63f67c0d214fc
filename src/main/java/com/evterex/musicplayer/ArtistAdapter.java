/*
 * Binds artist entries into themed card rows and routes their taps. A row tap opens SongsUnderTest
 * for the artist, or in action mode passes the position to the ItemSelectionListener; a long press
 * goes to the listener when one is set. The overflow button opens a popup, and its
 * ArtistMenuListener hands the artist id with kind "artist" to MediaUtils, or confirms and runs
 * deleteArtist. Row selection comes from SelectableAdapter's isSelected. The list sits in a static
 * field, so removeItem edits the very list ArtistFragment passed in and reads.
 */
package com.evterex.musicplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Artist rows of the Artists tab, with first-letter sections for the fast scroller. An entry holds
 * the album count in songCount and the track count in duration.
 */
public class ArtistAdapter extends SelectableAdapter<ArtistAdapter.ArtistViewHolder> implements SectionIndexer {

    /**
     * Static, so ArtistFragment reads the same list object it handed in.
     */
    static List<PlaylistEntry> artists;

    /**
     * Serves as the context for the songs intent, the popup, the delete dialog, the toasts and the
     * content queries in deleteArtist.
     */
    Activity activity;
    /**
     * Loaded once per adapter and set on all three text views at each bind, rather than read from
     * assets for every row.
     */
    Typeface typeface;
    private ItemSelectionListener listener;

    /**
     * Built once, in the constructor, from the names in list order.
     */
    LetterSections sections;

    /**
     * The listener may be null; the holders then ignore selection taps, and long presses return
     * false.
     */
    public ArtistAdapter(ItemSelectionListener listener, List<PlaylistEntry> artists, Activity activity) {
        this.listener = listener;
        // The field is static, so this replaces the list for every ArtistAdapter instance, not
        // only this one.
        ArtistAdapter.artists = artists;
        this.activity = activity;
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/ProximaNova-Regular.otf");
        // LetterSections opens a new section at each change of first letter, so the list should
        // already be sorted by name. For example, "Abba", "Adele", "Beck" give section A at
        // position 0 and section B at position 2.
        ArrayList<String> names = new ArrayList<>();
        for (PlaylistEntry artist : artists) {
            names.add(artist.getName());
        }
        sections = new LetterSections(names);
    }

    /**
     * This method and the next two forward to sections, so a fast scroller reading this adapter
     * gets the letter index.
     */
    @Override
    public Object[] getSections() {
        return sections.getSections();
    }

    @Override
    public int getPositionForSection(int section) {
        return sections.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return sections.getSectionForPosition(position);
    }

    @Override
    public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attach false gives the row the parent's layout params
        // and leaves attaching to the RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_layout_test, parent, false);
        return new ArtistViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ArtistViewHolder holder, final int position) {
        // Theme 2 uses cardColor on every row. Other themes alternate by position: row 0 gets
        // altCardColor, row 1 gets cardColor, row 2 gets altCardColor again.
        if (ThemeSettings.themeIndex == 2 || position % 2 != 0) {
            holder.cardView.setCardBackgroundColor(ThemeSettings.cardColor);
        } else {
            holder.cardView.setCardBackgroundColor(ThemeSettings.altCardColor);
        }
        PlaylistEntry artist = artists.get(position);
        holder.nameView.setText(artist.getName());
        holder.nameView.setTextColor(ThemeSettings.textColor);
        holder.nameView.setTypeface(typeface);
        // The label is always plural, so a count of 1 shows as "1 Albums".
        holder.albumCountView.setText(artist.getAlbumCount() + " Albums");
        holder.albumCountView.setTextColor(ThemeSettings.secondaryTextColor);
        holder.albumCountView.setTypeface(typeface);
        holder.trackCountView.setText(artist.getTrackCount() + " Tracks");
        holder.trackCountView.setTextColor(ThemeSettings.secondaryTextColor);
        holder.trackCountView.setTypeface(typeface);
        // A selected row shows the overlay and hides its overflow, so no popup opens on it.
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
        holder.overflowButton.setVisibility(isSelected(position) ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // Counts the shared static list, so removals made through removeItem show up here.
        return artists.size();
    }

    /**
     * An inner, non-static class, so its handlers reach the adapter's activity, listener, artists
     * and showPopupMenu.
     */
    public class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        CardView cardView;
        TextView nameView;
        TextView albumCountView;
        TextView trackCountView;
        ImageView overflowButton;
        View selectedOverlay;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cv);
            nameView = (TextView) itemView.findViewById(R.id.playList_name);
            albumCountView = (TextView) itemView.findViewById(R.id.artist_no_album);
            trackCountView = (TextView) itemView.findViewById(R.id.artist_noOfSongs);
            overflowButton = (ImageView) itemView.findViewById(R.id.my_overflow);
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
            // The holder itself handles both the tap and the long press on the whole row.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the button is clicked, not captured at bind, so it
                    // follows rows moved by earlier removals.
                    showPopupMenu(v, artists.get(getAdapterPosition()));
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Outside action mode a tap opens the artist's songs; inside it, it toggles the row.
            if (!MainActivity.actionModeActive) {
                // SongsUnderTest receives the kind in "X" ("Artist"), the artist id in "id" and
                // the name in "title".
                Intent intent = new Intent(activity, SongsUnderTest.class);
                intent.putExtra("X", "Artist");
                intent.putExtra("id", artists.get(getAdapterPosition()).getId());
                intent.putExtra("title", artists.get(getAdapterPosition()).getName());
                activity.startActivity(intent);
            } else if (listener != null) {
                listener.onItemSelected(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false when there is no listener leaves the long press unconsumed.
            return listener != null && listener.onItemLongPressed(getAdapterPosition());
        }
    }

    void showPopupMenu(View anchor, PlaylistEntry artist) {
        // Outside action mode only; selected rows also hide this button in onBindViewHolder.
        if (!MainActivity.actionModeActive) {
            PopupMenu popup = new PopupMenu(activity, anchor);
            popup.inflate(R.menu.menu_non_track);
            // The index comes from indexOf when the popup opens; deleteArtist later passes it to
            // removeItem, and a -1 there is skipped.
            popup.setOnMenuItemClickListener(new ArtistMenuListener(artist.getId(), artist.getName(), artists.indexOf(artist)));
            popup.show();
        }
    }

    /**
     * Keeps the id, name and list index captured when the popup opened, so each menu action works
     * on that artist.
     */
    class ArtistMenuListener implements PopupMenu.OnMenuItemClickListener {
        final Long artistId;
        final String artistName;
        final int position;

        ArtistMenuListener(Long artistId, String artistName, int position) {
            this.artistId = artistId;
            this.artistName = artistName;
            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.cnt_menu_play:
                    // Plays every track of the artist in query order, starting at the first,
                    // unshuffled.
                    MediaUtils.play(activity, artistId, "artist", false);
                    break;
                case R.id.cnt_menu_play_next:
                    MediaUtils.playNext(activity, artistId, "artist");
                    break;
                case R.id.cnt_menu_add_queue:
                    MediaUtils.addToQueue(activity, artistId, "artist");
                    break;
                case R.id.addToPlaylist:
                    activity.startActivity(MediaUtils.getAddToPlaylistIntent(activity, artistId, "artist"));
                    break;
                case R.id.cnt_mnu_edit:
                    // For any kind other than "genre", MediaUtils writes the new name into the
                    // artist column of every track with this artist id.
                    MediaUtils.editTags(artistId, artistName, activity, "artist");
                    break;
                case R.id.cnt_mnu_share:
                    activity.startActivity(MediaUtils.getShareIntent(activity, artistId, "artist"));
                    break;
                case R.id.cnt_mnu_delete:
                    // Deletion runs only on "Yes". The dialog is cancelable, so back or an outside
                    // tap closes it without deleting.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Confirm Delete");
                    builder.setMessage("Are you sure you want to permanently delete the selected Artist?");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteArtist(artistId, position);
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                    break;
            }
            // Returns true for every item id, including ones no case handles, marking the click
            // consumed.
            return true;
        }
    }

    /**
     * Deletes each track file of the artist, and the track's MediaStore row and stored info when
     * the file is gone. Stops at the first track it cannot look up, keeping the row.
     */
    void deleteArtist(Long artistId, int position) {
        ContentResolver resolver = activity.getApplicationContext().getContentResolver();
        // Lists the artist's tracks; column 0 of each row is read as the song id.
        Cursor cursor = CursorFactory.queryItemsByKind(activity.getApplicationContext(), artistId, "artist");
        while (cursor.moveToNext()) {
            String songId = cursor.getString(0);
            TrackInfo info = MediaUtils.getTrackInfo(songId, activity.getApplicationContext());
            if (info == null) {
                Toast.makeText(activity, "Sorry..There seems to be a problem with deleting the file.", Toast.LENGTH_SHORT).show();
                MediaUtils.closeCursor(cursor);
                return;
            }
            // When File.delete returns false, the file's MediaStore row and stored info are kept
            // and the loop moves on to the next track.
            if (new File(info.getPath()).delete()) {
                // Removes the audio row whose _ID matches, so the library stops listing the
                // deleted file.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + " = ?", new String[]{songId});
                SongInfoDatabase.getInstance(activity.getApplicationContext()).deleteSong(songId);
            }
        }
        MediaUtils.closeCursor(cursor);
        // Reached after every row is processed, even if some files could not be deleted; the
        // artist row is removed all the same.
        Toast.makeText(activity, "Artist Deleted", Toast.LENGTH_SHORT).show();
        removeItem(position);
    }

    public void removeItem(int position) {
        // Negative positions, such as -1 from indexOf, are ignored.
        if (position >= 0) {
            artists.remove(position);
            // notifyItemRemoved animates the removal. notifyItemRangeChanged rebinds the rows from
            // there on, because their alternating card colors depend on position parity, which
            // shifts by one.
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, artists.size());
        }
    }
}
