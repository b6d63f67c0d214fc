/*
 * Feeds a RecyclerView grid of albums from a static list, binding each card's name, artist and art
 * with theme colors, and showing a selection overlay from the SelectableAdapter state. The
 * constructor precomputes a fast-scroll index: first letters map to their first position, and
 * every position maps to a section number, which the SectionIndexer methods read. Tapping a card
 * opens the album's songs unless action mode is active; in action mode, taps and long presses go
 * to the selection listener. The overflow button opens a popup menu whose listener plays, queues,
 * edits, shares or deletes the album, and deletion removes the row through removeItem.
 */
package com.evterex.musicplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AlbumAdapter extends SelectableAdapter
        implements SectionIndexer {
    private ItemSelectionListener listener;
    /**
     * Static, so each new adapter replaces the list that every AlbumViewHolder and listener reads;
     * removeItem removes entries from this same list object passed in by the caller.
     */
    static List<MediaItem> albums;

    /**
     * Non-empty album names collected in reverse list order; only its size is read later, to close
     * the last section range.
     */
    ArrayList<String> titles;
    /**
     * Distinct uppercased first letters, sorted case-insensitively; these are the fast-scroll
     * section labels.
     */
    String[] sectionTitles;
    /**
     * Maps each first letter to the lowest position of an album whose name starts with it.
     */
    HashMap<String, Integer> sectionPositions;
    /**
     * Maps each adapter position to a section number, filled once by the constructor.
     */
    HashMap<Integer, Integer> positionToSection;
    Activity activity;
    Typeface typeface;
    int halfWidth;
    /**
     * Album art edge in pixels: 150dp converted with the display density.
     */
    float imageSize;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAlbumViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AlbumViewHolder) holder, position);
    }

    public AlbumViewHolder createAlbumViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_layout_grid_inner, parent, false);
        return new AlbumViewHolder(activity, itemView, listener);
    }

    public void bindHolder(AlbumViewHolder holder, int position) {
        // Theme 2 clears the card background so only the lower text strip is colored; every theme
        // sets that strip to the card color.
        if (ThemeSettings.themeIndex == 2) {
            holder.cardView.setCardBackgroundColor(Color.TRANSPARENT);
            holder.lowerLayout.setBackgroundColor(ThemeSettings.cardColor);
        } else {
            holder.lowerLayout.setBackgroundColor(ThemeSettings.cardColor);
        }
        holder.albumName.setText(albums.get(position).getName());
        holder.albumName.setTextColor(ThemeSettings.textColor);
        holder.albumName.setTypeface(typeface);
        holder.artistName.setText(albums.get(position).getArtist());
        holder.artistName.setTextColor(ThemeSettings.secondaryTextColor);
        holder.artistName.setTypeface(typeface);
        // Loads art from the album's file path, decoded at the 150dp square size and
        // center-cropped; the default image covers both loading and failure, and the memory cache
        // is skipped.
        Glide.with(this.activity)
                .load(Uri.parse("file://" + albums.get(position).getAlbumArtPath()))
                .placeholder(R.drawable.music_default_med)
                .error(R.drawable.music_default_med)
                .override((int) imageSize, (int) imageSize)
                .skipMemoryCache(true)
                .centerCrop()
                .into(holder.albumArt);
        // Selected cards show the overlay and hide the overflow button, so the popup menu can't be
        // opened on them.
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
        // The listener captures this bind's position, which is why removeItem asks later rows to
        // rebind.
        holder.overflowButton.setOnClickListener(new AlbumClickListener(position));
        holder.overflowButton.setVisibility(isSelected(position) ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public int getSectionForPosition(int position) {
        int i;
        // Any exception during the lookup is logged and answered with section 0.
        try {
            // With no mapping built, for instance when no album has a name, every position reports
            // section 0.
            if (positionToSection.size() <= 0) {
                i = 0;
            } else {
                Integer section = positionToSection.get(position);
                // Positions without an entry fall back to the last known section
                i = section != null
                        ? section
                        : positionToSection.get(positionToSection.size() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            i = 0;
        }
        return i;
    }

    @Override
    public Object[] getSections() {
        return this.sectionTitles;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Returns the first position whose album name starts with the section's letter;
        // sectionIndex must lie within sectionTitles.
        return this.sectionPositions.get(this.sectionTitles[sectionIndex]);
    }

    public AlbumAdapter(ItemSelectionListener listener, List<MediaItem> albums, Activity context) {
        MyApplication app = (MyApplication) context.getApplication();
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Regular.otf");
        this.listener = listener;
        AlbumAdapter.albums = albums;
        this.activity = context;
        halfWidth = MediaUtils.screenWidth / 2;
        imageSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                150,
                context.getResources().getDisplayMetrics());

        titles = new ArrayList<>();
        sectionPositions = new HashMap<>();
        positionToSection = new HashMap<>();
        // Walking backwards makes each letter's final put the smallest index, so sectionPositions
        // keeps the first occurrence; empty names are skipped, and letters are uppercased so "abc"
        // and "Abc" share a section.
        for (int i = albums.size() - 1; i >= 0; i--) {
            String title = albums.get(i).getName();
            if (title.length() < 1) continue;
            titles.add(title);
            String firstLetter = title.substring(0, 1).toUpperCase();
            sectionPositions.put(firstLetter, i);
        }
        ArrayList<String> sectionTitles = new ArrayList<>();
        for (String key : sectionPositions.keySet()) {
            sectionTitles.add(key);
        }
        Collections.sort(sectionTitles, String.CASE_INSENSITIVE_ORDER);
        this.sectionTitles = new String[sectionTitles.size()];
        sectionTitles.toArray(this.sectionTitles);
        List<Integer> positions = new ArrayList<>();
        for (int pos2 : sectionPositions.values()) {
            positions.add(pos2);
        }
        // The last title index closes the final range, giving the loop below an end position for
        // the last section.
        positions.add(titles.size() - 1);
        Collections.sort(positions);
        int startPos = 0;
        int section = 0;
        int endPos;
        // Each pair of consecutive sorted positions becomes one section covering startPos up to,
        // but not including, the next position, with at least one position per pair. Example:
        // names Abbey, Alpha, Blue give A→0, B→2 and positions [0, 2, 2], so positions 0 and 1 map
        // to section 0 and position 2 maps to section 1.
        for (int i2 = 0; i2 < positions.size() - 1; i2++) {
            endPos = positions.get(i2 + 1);
            while (true) {
                positionToSection.put(startPos, section);
                startPos++;
                if (startPos >= endPos)
                    break;
            }
            section++;
        }
    }


    /**
     * Opens the album's popup menu for the position captured at bind time.
     */
    class AlbumClickListener implements View.OnClickListener{
        final int position;
        AlbumClickListener(int position) {
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            AlbumAdapter.this.showPopupMenu(v, AlbumAdapter.this.activity, albums.get(position));
        }
    }

    /**
     * Holds one card's views and routes its taps: outside action mode a tap opens the album's
     * songs; inside it, taps and long presses go to the selection listener.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
            , View.OnLongClickListener {
        CardView cardView;
        TextView albumName;
        TextView artistName;
        ImageView albumArt;
        LinearLayout lowerLayout;
        View selectedOverlay;
        Activity activity;
        ImageView overflowButton;
        private ItemSelectionListener listener;

        public AlbumViewHolder(Activity activity, View itemView, ItemSelectionListener listener) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cvGrid);
            albumName = (TextView) itemView.findViewById(R.id.album_name);
            artistName = (TextView) itemView.findViewById(R.id.album_artist);
            albumArt = (ImageView) itemView.findViewById(R.id.album_art);
            lowerLayout = (LinearLayout) itemView.findViewById(R.id.lower_layout);
            this.activity = activity;
            overflowButton = (ImageView) itemView.findViewById(R.id.my_overflow);
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Called when a view has been clicked.
         *
         * @param view The view that was clicked.
         */
        @Override
        public void onClick(View view) {
            if (!MainActivity.actionModeActive) {
                // The extras give the kind, album id and title for SongsUnderTest, read from the
                // shared static list at the holder's current adapter position.
                Intent intent = new Intent(this.activity, SongsUnderTest.class);
                intent.putExtra("X", "Album");
                intent.putExtra("id", AlbumAdapter.albums.get(this.getAdapterPosition()).getAlbumId());
                intent.putExtra("title", AlbumAdapter.albums.get(this.getAdapterPosition()).getName());
                this.activity.startActivity(intent);
            } else if (listener != null) {
                listener.onItemSelected(getAdapterPosition());
            }
        }

        /**
         * Called when a view has been clicked and held.
         *
         * @param v The view that was clicked and held.
         * @return true if the callback consumed the long click, false otherwise.
         */
        @Override
        public boolean onLongClick(View v) {
            // A missing listener leaves the long press unconsumed.
            return listener != null && listener.onItemLongPressed(getAdapterPosition());
        }
    }

    void showPopupMenu(View view, Activity activity, MediaItem item) {
        // The menu is suppressed while action mode is active.
        if(!MainActivity.actionModeActive) {
            PopupMenu popup = new PopupMenu(activity, view);
            popup.inflate(R.menu.menu_non_track);
            // indexOf gives -1 when the item is no longer in the list, and removeItem ignores that
            // value.
            popup.setOnMenuItemClickListener(new AlbumMenuListener(activity, item.getAlbumId(),
                    item.getName(), albums.indexOf(item)));
            popup.show();
        }
    }

    class AlbumMenuListener implements PopupMenu.OnMenuItemClickListener {
        final Activity activity;
        final Long albumId;
        final String title;
        final int position;
        AlbumMenuListener(Activity activity, Long id, String title, int position) {
            this.activity = activity;
            albumId = id;
            this.title = title;
            this.position = position;
        }
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Every branch returns true, marking the click as handled; most actions delegate to
            // MediaUtils with the album id and the kind "album".
            switch (item.getItemId()) {
                case R.id.cnt_menu_play:
                    MediaUtils.play(activity, albumId, "album",
                            false);
                    break;
                case R.id.cnt_menu_play_next:
                    MediaUtils.playNext(activity, albumId, "album");
                    break;
                case R.id.cnt_menu_add_queue:
                    MediaUtils.addToQueue(activity, albumId, "album");
                    break;
                case R.id.addToPlaylist:
                    activity.startActivity(MediaUtils.getAddToPlaylistIntent
                            (activity, albumId, "album"));
                    break;
                case R.id.cnt_mnu_edit:
                    MediaUtils.editTags(albumId, title, activity);
                    break;
                case R.id.cnt_mnu_delete:
                    // Deletion runs only after the user confirms in a dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Confirm Delete");
                    builder.setMessage("Are you sure you want to permanently delete the selected Album?");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ContentResolver contentResolver = activity.getApplicationContext().getContentResolver();
                            Cursor cursor = CursorFactory.queryItemsByKind(activity.getApplicationContext(), albumId, "album");
                            // Each song of the album is looked up by id. Its MediaStore row and
                            // SongInfoDatabase entry are removed only after its file is deleted; a
                            // song whose file delete fails is left in place while the loop
                            // continues.
                            while (cursor.moveToNext()) {
                                String songId = cursor.getString(0);
                                TrackInfo info = MediaUtils.getTrackInfo(songId, activity.getApplicationContext());
                                if (info != null) {
                                    File file = new File(info.getPath());
                                    if (file.delete()) {
                                        String where = MediaStore.Audio.Media._ID + " LIKE ?";
                                        contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where,
                                                new String[]{songId});
                                        SongInfoDatabase.getInstance(AlbumAdapter.this.activity.getApplicationContext()).deleteSong(songId);
                                    }
                                } else {
                                    // A song without track info stops the loop: the cursor is
                                    // closed and the album stays in the list, though songs handled
                                    // earlier may already be gone.
                                    Toast.makeText(activity, "Sorry..There seems to be a problem with deleting the file.", Toast.LENGTH_SHORT).show();
                                    MediaUtils.closeCursor(cursor);
                                    return;
                                }
                            }
                            Toast.makeText(activity, "Album Deleted", Toast.LENGTH_SHORT).show();
                            // Reached after all songs are processed, so the row is removed even if
                            // some files could not be deleted.
                            removeItem(position);
                            MediaUtils.closeCursor(cursor);
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    // create alert dialog
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    break;
                case R.id.cnt_mnu_share:
                    activity.startActivity(MediaUtils.getShareIntent(activity,
                            albumId, "album"));
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Ignores negative positions. After a removal, later rows are rebound from the removed
     * position onward, so the click positions they captured match the shifted list.
     */
    public void removeItem(int position) {
        if (position >= 0) {
            albums.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, albums.size());
        }
    }
}
