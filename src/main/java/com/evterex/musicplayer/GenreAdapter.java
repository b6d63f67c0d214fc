/*
 * Backs a RecyclerView of genres. It binds each Genre to a themed card and sends taps and long
 * presses either to opening that genre's songs or to an ItemSelectionListener. Each row also has
 * an overflow menu that plays, queues, shares, edits or deletes the genre's tracks. Selection
 * state comes from SelectableAdapter and is toggled from outside, while
 * MainActivity.actionModeActive decides which path a tap takes. For first-letter section lookup it
 * implements SectionIndexer, using tables built once in the constructor. The genre list is a
 * static field, so the fragment and every popup read and shrink the same list.
 */
package com.evterex.musicplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class GenreAdapter  extends SelectableAdapter<GenreAdapter.GenreViewHolder> implements SectionIndexer{

    Activity activity;
    Typeface typeface;
    /**
     * Static, so every instance and GenreFragment read this one list, and each constructor call
     * replaces it. GenreFragment passes in its own genres field, so removals here also shrink that
     * field.
     */
    static List<Genre> genres;

    /**
     * Holds the non-empty names in reverse list order. After buildSections only its size is used,
     * as the last index.
     */
    ArrayList<String> names;

    /**
     * Maps an upper-cased first letter to the lowest list index whose name starts with it.
     */
    HashMap<String, Integer> sectionPositions;
    /**
     * Maps a list index to a section number. Keys run from 0 upward without gaps.
     */
    HashMap<Integer, Integer> positionToSection;
    /**
     * Holds the keys of sectionPositions sorted ignoring case. These are also the sections
     * returned by getSections.
     */
    String[] sectionTitles;

    @Override
    public int getPositionForSection(int section) {
        // Every title is a key of sectionPositions, so a section index inside the array always
        // finds its start index. An index outside the array throws.
        return sectionPositions.get(sectionTitles[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        try {

            if (positionToSection.size() > 0) {
                Integer section = 0;

                Integer pos = positionToSection.get(position);

                // A position with no entry takes the section stored under key size()-1. Because
                // keys start at 0 with no gaps, that is the last mapped position.
                if(pos!=null)
                    section=pos;
                else
                    section = positionToSection.get(positionToSection.size()-1);
                return section;
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    /**
     * Receives long presses and, during action mode, taps. It may be null, in which case the
     * holders skip those calls.
     */
    private ItemSelectionListener listener;

    /**
     * The section tables are built only here, so later removeItem calls leave them describing the
     * list as it was first given.
     */
    public GenreAdapter(ItemSelectionListener listener, List<Genre> genres,Activity activity) {

        super();

        this.genres= genres;
        this.activity=activity;
        this.listener = listener;
        MyApplication appState = (MyApplication)activity.getApplication();
        // Loaded from assets once per adapter and applied to every bound name.
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/ProximaNova-Regular.otf");

        buildSections(genres);
    }

    /**
     * Fills names, sectionPositions and positionToSection from the list. A genre with an empty
     * name gets no section.
     */
    private void buildSections(List<Genre> genres) {

        names = new ArrayList<>();

        sectionPositions = new HashMap<>();

        positionToSection = new HashMap<>();

        // Walking backwards lets each put overwrite with a smaller index, so a letter ends up
        // mapped to its first occurrence. For example, [Blues, Bop, Rock] gives R→2, then B→1,
        // then B→0.
        for(int i = genres.size()-1; i >= 0; i--)
        {
            String genre = genres.get(i).getName();

            if(genre.length()>=1) {

                names.add(genre);

                sectionPositions.put(genre.substring(0, 1).toUpperCase(), i);
            }
        }



        List<String> sectionList = new ArrayList<>();

        for(String str:sectionPositions.keySet()){
            sectionList.add(str);
        }

        // Titles are single upper-cased characters; case-insensitive order puts them in one
        // alphabetical sequence.
        Collections.sort(sectionList, String.CASE_INSENSITIVE_ORDER);

        sectionTitles = new String[sectionList.size()];

        sectionList.toArray(sectionTitles);

        // Create a new arraylist which we can manipulate
        // create an arraylist of indices in the original ArrayList where sections change

        List<Integer> sectionSwitchPosition = new ArrayList<>();

        for(Integer pos:sectionPositions.values())
            sectionSwitchPosition.add(pos);

        // The last index acts as an end marker, so the final section runs to the end of the named
        // entries.
        sectionSwitchPosition.add(names.size()-1);

        // Section number i below is the i-th smallest start index in this sorted list.
        Collections.sort(sectionSwitchPosition);

        int tmp=0;
        int tmp2=0;

        // Trace for starts B→0 and R→2 with three names: the list is [0,2,2]. Pass i=0 maps 0 and
        // 1 to section 0, and pass i=1 maps 2 to section 1.
        for(int i=0; i<sectionSwitchPosition.size()-1;i++){

            tmp2=sectionSwitchPosition.get(i+1);

            // do-while writes at least once per pass, which is how the final entry gets mapped
            // when its start equals the end marker.
            do {
                // associate the position with its section
                positionToSection.put(tmp, i);
                tmp++;
            } while(tmp<tmp2);
        }
    }

    @Override
    public GenreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.genre_layout_test, parent, false);

        GenreViewHolder vh = new GenreViewHolder(activity, v,listener);

        return vh;
    }

    @Override
    public void onBindViewHolder(GenreViewHolder holder, int position) {

        // Theme 2 uses a single background. Other themes alternate: odd rows get backgroundColor
        // and even rows get altCardColor.
        if(ThemeSettings.themeIndex==2){
            holder.cardView.setCardBackgroundColor(ThemeSettings.backgroundColor);
        }

        else if (position %2 != 0) {

            holder.cardView.setCardBackgroundColor(ThemeSettings.backgroundColor);
        }
        else {
            holder.cardView.setCardBackgroundColor(ThemeSettings.altCardColor);
        }


        holder.nameView.setText(genres.get(position).getName());

        holder.nameView.setTextColor(ThemeSettings.textColor);


        holder.nameView.setTypeface(typeface);

        // Selected rows show the overlay and hide the overflow button, so no popup can be opened
        // from a selected row.
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);

        // The listener keeps this bind-time position. removeItem's range notification rebinds the
        // later rows, so their listeners get current positions.
        holder.overflowButton.setOnClickListener(new OverflowClickListener(position));

        holder.overflowButton.setVisibility(isSelected(position) ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

    /**
     * Holds the card's views and turns clicks on the whole row into navigation or selection.
     */
    public class GenreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        CardView cardView;
        TextView nameView;
        ImageView overflowButton;
        Activity activity;
        View selectedOverlay;

        private ItemSelectionListener listener;

        public GenreViewHolder (Activity activity, View itemView, ItemSelectionListener listener) {

            super(itemView);

            cardView = (CardView)itemView.findViewById(R.id.cv);

            nameView = (TextView)itemView.findViewById(R.id.playList_name);

            this.activity=activity;

            overflowButton = (ImageView)itemView.findViewById(R.id.my_overflow);

            selectedOverlay = itemView.findViewById(R.id.selected_overlay);

            this.listener = listener;

            itemView.setOnClickListener(this);

            itemView.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {

            // Returns the listener's answer. With no listener, returning false leaves the long
            // press unconsumed.
            if (listener != null) {

                return listener.onItemLongPressed(getAdapterPosition());
            }

            return false;
        }

        @Override
        public void onClick(View v) {

            // Outside action mode a tap opens the genre's songs; inside action mode it toggles
            // selection through the listener.
            if(!MainActivity.actionModeActive) {

                Intent intent = new Intent(activity, SongsUnderTest.class);

                // Extras: X names the kind as Genre, id carries the genre id, and title carries
                // the genre name.
                intent.putExtra("X", "Genre");

                intent.putExtra("id", genres.get(getAdapterPosition()).getId());

                intent.putExtra("title",genres.get(getAdapterPosition()).getName());

                activity.startActivity(intent);
            }
            else {
                if (listener != null)
                    listener.onItemSelected(getAdapterPosition());
            }

        }
    }

    /**
     * Opens the row menu only outside action mode. pos is the genre's current index, found by
     * reference because Genre does not override equals.
     */
    void showPopupMenu(View view, Activity activity, Genre genre) {

        if(!MainActivity.actionModeActive) {

            // inflate menu
            PopupMenu popup = new PopupMenu(activity, view);
            MenuInflater inflater = popup.getMenuInflater();

            inflater.inflate(R.menu.menu_non_track, popup.getMenu());

            int pos = genres.indexOf(genre);

            popup.setOnMenuItemClickListener(new GenreMenuListener(activity, genre.getId(), genres.get(pos).getName(),pos));

            popup.show();
        }
    }

    /**
     * Handles one popup's choices using the genre id, name and list position captured when the
     * popup opened.
     */
    class GenreMenuListener implements PopupMenu.OnMenuItemClickListener {

        final Activity activity;
        final Long genreId;
        final String genreName;
        final int position;


        GenreMenuListener (Activity activity, Long id, String name, int position) {
            this.activity = activity;
            this.genreId = id;
            this.genreName =name;
            this.position = position;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Each action passes the genre id with the kind string genre to MediaUtils.
            switch (item.getItemId()) {

                case R.id.cnt_menu_play:

                    MediaUtils.play(activity,genreId,"genre", false);

                    break;
                case R.id.addToPlaylist:


                        activity.startActivity(MediaUtils.getAddToPlaylistIntent(activity, genreId, "genre"));

                    break;
                case R.id.cnt_menu_play_next:

                    MediaUtils.playNext(activity,genreId,"genre");

                    break;
                case R.id.cnt_menu_add_queue:

                    MediaUtils.addToQueue(activity,genreId,"genre");

                    break;
                case R.id.cnt_mnu_share:

                    activity.startActivity(MediaUtils.getShareIntent(activity,genreId,"genre"));

                    break;
                case R.id.cnt_mnu_edit:


                    MediaUtils.editTags(genreId, genreName, activity, "genre");


                    break;
                case R.id.cnt_mnu_delete:

                    // Delete asks for confirmation first; the work happens only in the positive
                    // button's handler.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setTitle("Confirm Delete");
                    builder.setMessage("Are you sure you want to permanently delete the selected Genre?");

                    builder.setCancelable(true);

                    builder.setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    ContentResolver musicResolver = activity.getApplicationContext()
                                            .getContentResolver();

                                    // Opens a cursor over the genre's tracks; column 0 is read as
                                    // the song id.
                                    Cursor cursor = CursorFactory.queryItemsByKind(activity.getApplicationContext(), genreId, "genre");

                                    while(cursor.moveToNext()) {

                                        String songId = cursor.getString(0);

                                        TrackInfo songInfo = MediaUtils.getTrackInfo(songId,activity.getApplicationContext());

                                        // A track with no info stops the whole delete. Files
                                        // already removed stay removed, and the row is kept.
                                        if(songInfo==null){
                                            Toast.makeText(activity, "Sorry..There seems to be a problem with deleting the file.", Toast.LENGTH_SHORT).show();

                                            MediaUtils.closeCursor(cursor);

                                            return;
                                        }

                                        File file = new File(songInfo.getPath());

                                        boolean deleted = file.delete();

                                        // The MediaStore row and the local database entry are
                                        // removed only when the file itself was deleted.
                                        if (deleted) {
                                            musicResolver.delete(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                    MediaStore.Audio.Media._ID +" LIKE \"" + songId + "\"", null);

                                    SongInfoDatabase.getInstance(GenreAdapter.this.activity.getApplicationContext()).deleteSong(songId);

                                        }
                                    }

                                    Toast.makeText(activity, "Genre "+ "Deleted", Toast.LENGTH_SHORT).show();

                                    // Removes the row at the position captured when the popup
                                    // opened, even if some files failed to delete.
                                    removeItem(position);

                                    MediaUtils.closeCursor(cursor);

                                    dialog.cancel();
                                }
                            });

                    builder.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert11 = builder.create();

                    alert11.show();



                    break;
            }
            // Reports every item as handled, including ids not matched above.
            return true;
        }
    }

    /**
     * Negative positions, such as a -1 from an indexOf miss, are ignored.
     */
    public void removeItem(int position) {
        if (position >= 0) {
            genres.remove(position);
            notifyItemRemoved(position);
            // Rebinds rows from position onward, so their captured positions and alternating card
            // colours match the shorter list.
            notifyItemRangeChanged(position, genres.size());
        }
    }

    /**
     * Opens the popup for the genre at the position fixed when the row was bound.
     */
    class OverflowClickListener implements View.OnClickListener {

        final int position;

        OverflowClickListener(int pos){

            this.position=pos;
        }

        @Override
        public void onClick(View v) {

            showPopupMenu(v, activity, genres.get(position));

        }
    }
}
