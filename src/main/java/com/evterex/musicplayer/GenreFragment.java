/*
 * Shows genres in a list. A background task reads them into a list that is shared with the
 * adapter; the UI thread then shows either an empty message or a GenreAdapter with a fast
 * scroller. A long press starts a support action mode whose callback collapses MainActivity's
 * bottom bar and sets MainActivity.actionModeActive. The adapter reads that flag to turn taps into
 * selection toggles. Action items collect the selected genre ids and pass them to MediaUtils, or
 * delete every track file of those genres after a confirm dialog. Finishing the mode clears the
 * selections and restores the bar.
 */
package com.evterex.musicplayer;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class GenreFragment extends Fragment implements ItemSelectionListener {

    RecyclerView recycler;
    GenreAdapter adapter;
    View rootView;

    /**
     * Non-null only while the contextual mode runs; onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;
    private GenreActionCallback actionCallback = new GenreActionCallback();

    RelativeLayout outerLayout;
    ImageView loadingView;

    TextView emptyMessage;

    /**
     * Written by LoadGenresTask in the background and read in onPostExecute. It is true when the
     * cursor was null or no row had a non-null name.
     */
    boolean empty = false;
    boolean initialized = false;

    public static GenreFragment newInstance(String data){

        GenreFragment mnf = new GenreFragment();

        return mnf;
    }

    /**
     * Filled by LoadGenresTask and handed to GenreAdapter as the same object, so
     * GenreAdapter.genres and this field are one list.
     */
    ArrayList<Genre> genres ;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.forth_frag_test, container, false);
        rootView = view;
        actionCallback = new GenreActionCallback();

        MyApplication appState = (MyApplication) getActivity().getApplication();

        emptyMessage = (TextView) view.findViewById(R.id.sorryMessage);

        recycler = (RecyclerView) view.findViewById(R.id.forthFragRecycler);
        outerLayout = (RelativeLayout) view.findViewById(R.id.fourthFragOuter);
        outerLayout.setBackgroundColor(ThemeSettings.backgroundColor);

        recycler.setHasFixedSize(true);

        recycler.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        genres = new ArrayList<>();

        // The adapter is created only in onPostExecute, after this task has finished filling
        // genres, so the adapter never reads the list while it grows.
        new LoadGenresTask().execute();

        return view;
    }


    @Override
    public void onItemSelected(int itemPosition) {
        // Taps outside action mode are ignored here; the view holder opens the genre itself.
        if (actionMode != null) {
            updateSelection(itemPosition);
        }
    }

    @Override
    public boolean onItemLongPressed(int itemPosition) {

        // The first long press starts the mode; later long presses only toggle selection.
        if (actionMode == null) {

            actionMode = ((android.support.v7.app.AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);
        }

        updateSelection(itemPosition);

        // Always consumes the long press.
        return true;
    }


    /**
     * Requires actionMode to be set. It toggles one row, then either ends the mode when nothing
     * remains selected or shows the count, for example "2 item(s) selected".
     */
    private void updateSelection(int itemPosition) {
        adapter.toggleSelection(itemPosition);

        int count = adapter.getSelectedCount();

        if (count == 0) {
            // finish() runs onDestroyActionMode, which clears the selections and resets the shared
            // flag.
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count) + " item(s) selected");
            actionMode.invalidate();
        }
    }

        /**
         * Drives the contextual bar: it sets up and tears down shared MainActivity state and runs
         * the chosen bulk action.
         */
        private class GenreActionCallback implements ActionMode.Callback {

        private final String tag = GenreActionCallback.class.getSimpleName();

        /**
         * Genre objects for the current selection. Rebuilt on every getSelectedGenreIds call and read
         * later by DeleteGenresListener.
         */
        public ArrayList<Genre> selected;




        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Read by GenreAdapter so that row taps toggle selection and overflow menus stay
            // closed.
            MainActivity.actionModeActive = true;

            // A height of 0 hides the bottom bar while the mode is shown; onDestroyActionMode
            // restores it.
            MainActivity.bottomBar.getLayoutParams().height = 0;

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.multi_choice_options, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu is not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();

            // Genre ids as strings. They are captured once, before the
            // switch, so every action sees the same selection.
            ArrayList<String> genreIds = getSelectedGenreIds();

            switch (itemId) {
                case R.id.itemPlay:

                    MediaUtils.play(getActivity(),genreIds,"genre",false);

                    break;
                case R.id.itemToPlaylist:

                        startActivity(MediaUtils.getAddToPlaylistIntent(getActivity(),genreIds,"genre"));


                    break;
                case R.id.itemShuffle:

                    MediaUtils.play(getActivity(),genreIds,"genre",true);


                    break;
                case R.id.itemPlayNext:

                    MediaUtils.playNext(getActivity(),genreIds,"genre");

                    break;
                case R.id.itemAddQueue:

                    MediaUtils.addToQueue(getActivity(),genreIds,"genre");

                    break;
                case R.id.itemShare:

                    startActivity(MediaUtils.getShareIntent(getActivity(),genreIds,"genre"));

                    break;
                case R.id.itemDelete:

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle("Confirm Delete");
                    builder.setMessage("Are you sure you want to permanently delete the selected genres?");

                    builder.setCancelable(true);

                    builder.setPositiveButton("Yes", (new DeleteGenresListener(genreIds)));

                    builder.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert11 = builder.create();

                    alert11.show();
                    break;
                default:
                    break;
            }

            // Ends the mode after every action, including Delete before its dialog is answered.
            // That clears the adapter's selections, so DeleteGenresListener works only from
            // genreIds and selected, both captured above.
            actionMode.finish();

            return true;
        }

        /**
         * Reads the selected positions, fills selected with those Genre objects in that order, and
         * returns their ids reversed. For example, positions [1, 4] give selected [g1, g4] and ids
         * [id4, id1].
         */
        private ArrayList<String> getSelectedGenreIds() {

            List<Integer> selectedItemPositions = adapter.getSelectedItems();

            ArrayList<String> genreIds = new ArrayList<>();

            selected = new ArrayList<>();

            int j = selectedItemPositions.size();

            for (int i = 0; i < j; i++) {

                // GenreAdapter.genres and this fragment's genres are the same list, so both
                // lookups see the same Genre.
                selected.add(GenreAdapter.genres.get(selectedItemPositions.get(i)));

                genreIds.add(genres.get(selectedItemPositions.get(i)).getId().toString());
            }

            Collections.reverse(genreIds);

            return genreIds;
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {

            adapter.clearSelections();
            MainActivity.actionModeActive = false;
            // Clearing this lets the next long press start a new mode.
            actionMode = null;
            MainActivity.bottomBar.getLayoutParams().height = MainActivity.bottomBarHeight;
        }


        /**
         * Runs the confirmed delete for genreIds, pairing index i with selected.get(i) to remove
         * rows.
         */
        class DeleteGenresListener implements DialogInterface.OnClickListener {

            final ArrayList genreIds;

            DeleteGenresListener(ArrayList selectedIds){

                this.genreIds=selectedIds;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContentResolver musicResolver = getActivity().getApplicationContext()
                        .getContentResolver();

                // Counts the genres fully processed, for the final toast.
                int genresDeleted=0;

                int size = genreIds.size();

                for (int i = 0; i < size; i++) {

                    String genreId = (String) genreIds.get(i);

                    // The ids were made by Long.toString in getSelectedGenreIds, so parsing gives
                    // back the same value.
                    Cursor cursor = CursorFactory.queryItemsByKind(getActivity().getApplicationContext(), Long.parseLong(genreId), "genre");

                    // Column 0 of the track cursor is read as a long song id.
                    while(cursor.moveToNext()) {

                        Long songId = cursor.getLong(0);

                        TrackInfo songInfo = MediaUtils.getTrackInfo(songId.toString(),getActivity().getApplicationContext());

                        // A missing TrackInfo aborts the delete: later genres are not processed,
                        // no summary toast shows, and the dialog is not cancelled here.
                        if(songInfo==null){
                            Toast.makeText(getActivity(), "Sorry..There seems to be a problem with deleting the file.", Toast.LENGTH_SHORT).show();

                            MediaUtils.closeCursor(cursor);

                            return;
                        }

                        // The path used is whatever getPath() returns for the track.
                        File file = new File(songInfo.getPath());

                        boolean deleted = file.delete();

                        // The MediaStore row and the local database entry are removed only if the
                        // song's file was deleted.
                        if (deleted) {
                            musicResolver.delete(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.Audio.Media._ID +" LIKE \"" + songId + "\"", null);

                            SongInfoDatabase.getInstance(getActivity().getApplicationContext()).deleteSong(songId.toString());
                        }
                    }


                    // The row is found by object rather than by a saved position, since each
                    // earlier removal shifts later indices. A miss yields -1, which removeItem
                    // ignores.
                    adapter.removeItem(GenreAdapter.genres.indexOf(selected.get(i)));

                    MediaUtils.closeCursor(cursor);

                    genresDeleted++;
                }

                Toast.makeText(getActivity(), genresDeleted + " Genres deleted", Toast.LENGTH_SHORT).show();

                dialog.cancel();
            }
        }
    }

    private void setupAdapter() {

        // onPostExecute can run after the fragment is detached, when getActivity() returns null,
        // so no adapter is built then.
        if (isAdded()) {
            adapter = new GenreAdapter(GenreFragment.this, genres, getActivity());

            recycler.setAdapter(adapter);

            recycler.setItemAnimator(new DefaultItemAnimator());
        }
    }


    private void setupFastScroller(View view) {
        VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) view.findViewById(R.id.fourth_frag_fast_scroller);

        // Connect the recycler to the scroller (to let the scroller scroll the list)
        fastScroller.setVisibility(View.VISIBLE);

        fastScroller.setRecyclerView(recycler);

        // Connect the scroller to the recycler (to let the recycler scroll the scroller's handle)
        recycler.setOnScrollListener(fastScroller.getOnScrollListener());

        fastScroller.setHandleColor(ThemeSettings.accentColor);

        xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator scrollerSectionIndicator = (xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator) view.findViewById(R.id.fourth_frag_fast_scroller_section_title_indicator);

        scrollerSectionIndicator.setVisibility(View.VISIBLE);

        fastScroller.setSectionIndicator(scrollerSectionIndicator);
    }


    /**
     * Loads genres off the UI thread. It shows a tinted clock first, fills genres, then swaps the
     * clock for either the list or the empty message.
     */
    private class LoadGenresTask extends AsyncTask<Void, Void, Void> {



        @Override
        protected void onPreExecute (){

            super.onPreExecute();

            loadingView = (ImageView) rootView.findViewById(R.id.loading_clock);

            loadingView.setVisibility(View.VISIBLE);

            Drawable clockDrawable = getResources().getDrawable(R.drawable.clock);

            // SRC_ATOP tints only the clock's opaque pixels with the accent colour, keeping its
            // shape.
            clockDrawable.setColorFilter(ThemeSettings.accentColor,PorterDuff.Mode.SRC_ATOP);

            loadingView.setImageDrawable(clockDrawable);


        }

        @Override
        protected Void doInBackground(Void... params) {
            String[] columns = {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};

            Cursor cursor;

            // Cursor columns are read by index: 0 as the genre id and 1 as its name.
            cursor = CursorFactory.queryByCategory(getContext(), "genres");

            int i = 0;

            // A null cursor leaves genres empty and marks the screen as empty.
            if (cursor != null) {
                while (cursor.moveToNext()){
                    String genre = cursor.getString(1);
                    Long genreId = cursor.getLong(0);

                    // Rows with a null name are skipped and do not advance i, so Genre positions
                    // stay contiguous. For example, names [Pop, null, Rock] get positions 0 and 1.
                    if(genre != null) {

                        genres.add(new Genre(i, genreId, genre));
                        i++;

                    }
                }

                MediaUtils.closeCursor(cursor);
            }
            // AsyncTask makes this background write visible to onPostExecute on the UI thread.
            empty = i <= 0;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            loadingView.setVisibility(View.GONE);

            // With no genres, the accent-coloured message is shown, the list is hidden, and no
            // adapter is created.
            if(empty){
                emptyMessage.setVisibility(View.VISIBLE);
                emptyMessage.setTextColor(ThemeSettings.accentColor);
                recycler.setVisibility(View.GONE);
            }

            else {

                setupAdapter();
                // Runs after setupAdapter, so the scroller attaches to a recycler that already has
                // its adapter.
                setupFastScroller(rootView);

            }
        }
    }

}
