/*
 * Shows the device's artists in a RecyclerView and lets the user select several of them for batch
 * actions. onCreateView starts ArtistLoadTask, which fills the artists list off the UI thread. Its
 * onPostExecute then shows either an empty message or the adapter and fast scroller. A long press
 * opens a support action mode through ActionCallback, and while that mode is active, taps toggle
 * selections. Menu actions turn the selected positions into artist ids and pass them to
 * MediaUtils; delete first asks for confirmation and then removes each artist's track files and
 * MediaStore rows.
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
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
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

/**
 * Receives tap and long-press callbacks through ItemSelectionListener; the adapter gets this
 * fragment as its listener in setupAdapter.
 */
public class ArtistFragment extends Fragment implements ItemSelectionListener {

    /**
     * Filled in the background by ArtistLoadTask and handed to the adapter afterwards;
     * getSelectedArtistIds indexes it with adapter positions, so it must stay in the adapter's
     * order.
     */
    ArrayList<PlaylistEntry> artists;
    RecyclerView recyclerView;
    ArtistAdapter adapter;
    TextView emptyMessage;
    RelativeLayout outerLayout;
    ImageView loadingIndicator;
    View rootView;
    /**
     * Null whenever no multi-select mode is showing: set by onItemLongPressed, cleared in
     * onDestroyActionMode.
     */
    private android.support.v7.view.ActionMode actionMode;
    private ActionCallback actionCallback = new ActionCallback();
    /**
     * Written on the background thread in doInBackground and read in onPostExecute, which runs
     * after it on the UI thread.
     */
    boolean noArtistsFound = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.third_fragment_test, container, false);
        actionCallback = new ActionCallback();
        MyApplication app = (MyApplication) getActivity().getApplication();
        emptyMessage = (TextView) rootView.findViewById(R.id.sorryMessage);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.thirdFragRecycler);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(manager);
        outerLayout = (RelativeLayout) rootView.findViewById(R.id.thirdFragOuter);
        outerLayout.setBackgroundColor(ThemeSettings.backgroundColor);
        artists = new ArrayList<>();
        ArtistLoadTask task = new ArtistLoadTask();
        // No adapter is attached yet; the list stays empty until the task's onPostExecute calls
        // setupAdapter.
        task.execute();
        return rootView;
    }

    /**
     * Loading does not start here; it begins in onCreateView.
     */
    public static ArtistFragment newInstance(String b){
        ArtistFragment pane = new ArtistFragment();
        return pane;
    }

    @Override
    public void onItemSelected(int pos) {
        // Outside an action mode a tap does nothing here.
        if(actionMode != null) {
            updateSelection(pos);
        }
    }

    @Override
    public boolean onItemLongPressed(int pos) {
        // Only the first long press starts a mode; later long presses just toggle like taps.
        // Returning true consumes the event.
        if(actionMode == null) {
            actionMode = ((android.support.v7.app.AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);
        }
        updateSelection(pos);
        return true;
    }

    /**
     * Toggles one position and updates the title with the count. For example, 3 selected gives "3
     * item(s) selected". When the count drops to 0, the mode is finished instead.
     */
    private void updateSelection(int pos){
        adapter.toggleSelection(pos);
        int count = adapter.getSelectedCount();

        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count) + " item(s) selected");
            actionMode.invalidate();
        }
    }

    /**
     * Runs only after loading finds at least one artist, so the adapter always starts with a
     * filled list.
     */
    private void setupAdapter() {
        // The adapter is built only when isAdded() is true. Otherwise the RecyclerView stays without
        // one.
        if(isAdded()) {
            adapter = new ArtistAdapter(this, artists, getActivity());
            recyclerView.setAdapter(adapter);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        }
    }


    /**
     * Set-up sets MainActivity.actionModeActive and collapses the bottom bar to height 0.
     * onDestroyActionMode undoes both and clears actionMode, so the next long press starts a fresh
     * mode.
     */
    private class ActionCallback implements android.support.v7.view.ActionMode.Callback {
        /**
         * Replaced on every getSelectedArtistIds call and read later by DeleteConfirmListener,
         * which pairs its entries with ids by the same index.
         */
        public ArrayList<PlaylistEntry> selectedArtists;
        private final String TAG = ActionCallback.class.getSimpleName();
        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode actionMode, Menu menu) {
            // Returning true lets the mode start; the bottom bar is collapsed so the action bar
            // takes its place.
            MainActivity.actionModeActive = true;
            MainActivity.bottomBar.getLayoutParams().height = 0;
            actionMode.getMenuInflater().inflate(R.menu.multi_choice_options, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode actionMode, Menu menu) {
            // Returning false reports that the menu was not changed, even though updateSelection
            // calls invalidate.
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode actionMode, MenuItem menuItem) {
            final ArrayList<String> artistIds = getSelectedArtistIds();
            int itemId = menuItem.getItemId();
            switch(itemId){
                case R.id.itemAddQueue:
                    // The "artist" kind tells MediaUtils that each id names an artist, not a
                    // single track.
                    MediaUtils.addToQueue(getActivity(), artistIds, "artist");
                    break;
                case R.id.itemToPlaylist:
                    ArtistFragment.this.startActivity(MediaUtils.getAddToPlaylistIntent(getActivity(), artistIds, "artist"));
                    break;
                case R.id.itemPlayNext:
                    MediaUtils.playNext(getActivity(), artistIds, "artist");
                    break;
                case R.id.itemShare:
                    ArtistFragment.this.startActivity(MediaUtils.getShareIntent(getActivity(), artistIds, "artist"));
                    break;
                case R.id.itemPlay:
                    // play and shuffle differ only in the final flag, which is true for shuffle.
                    MediaUtils.play(getActivity(), artistIds, "artist", false);
                    break;
                case R.id.itemShuffle:
                    MediaUtils.play(getActivity(), artistIds, "artist", true);
                    break;
                // The dialog outlives the mode, which finishes right after show(). The listener
                // therefore keeps its own reference to the id list.
                case R.id.itemDelete:
                    final AlertDialog.Builder confirmDeletion = new AlertDialog.Builder(getActivity());
                    confirmDeletion.setTitle("Confirm Delete");
                    confirmDeletion.setMessage("Are you sure you want to permanently delete the selected artists?");
                    confirmDeletion.setCancelable(true);
                    confirmDeletion.setPositiveButton("Yes", new DeleteConfirmListener(artistIds));
                    confirmDeletion.setNegativeButton("No", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog confirm = confirmDeletion.create();
                    confirm.show();
                    break;
            }
            // Every menu choice, including delete, ends the mode; onDestroyActionMode then resets
            // the selection and the bottom bar.
            ArtistFragment.this.actionMode.finish();
            return true;
        }

        // Stores the selected entries and returns the selected artist ids as strings
        private ArrayList<String> getSelectedArtistIds() {
            // Positions index both the adapter's static list and this fragment's list, so the two
            // must hold the same entries in the same order.
            List<Integer> selectedItemPositions = adapter.getSelectedItems();
            selectedArtists = new ArrayList<>();
            ArrayList<String> artistIds = new ArrayList<>();
            int len = selectedItemPositions.size();
            for(int i=0; i<len; i++) {
                selectedArtists.add(ArtistAdapter.artists.get(selectedItemPositions.get(i)));
                artistIds.add(artists.get(selectedItemPositions.get(i)).getId().toString());
            }
            // Only the id list is reversed, so the ids come out in the opposite order from the
            // positions; selectedArtists keeps the original order.
            Collections.reverse(artistIds);
            return artistIds;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode actionMode) {
            // Clearing the selections and nulling actionMode let the next long press start a fresh
            // mode with nothing selected.
            adapter.clearSelections();
            MainActivity.actionModeActive = false;
            ArtistFragment.this.actionMode = null;
            // This restores the height saved in MainActivity.bottomBarHeight, undoing the collapse
            // done in onCreateActionMode.
            MainActivity.bottomBar.getLayoutParams().height = MainActivity.bottomBarHeight;
        }

        class DeleteConfirmListener implements DialogInterface.OnClickListener {
            final ArrayList artistIds;
            DeleteConfirmListener(ArrayList selectedIds){
                artistIds = selectedIds;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContentResolver resolver = getActivity().getApplicationContext().getContentResolver();
                ArrayList<String> s = (ArrayList) this.artistIds;
                int len = s.size();
                for (int i = 0; i < len; i++) {
                    String artistId = s.get(i);
                    // Each id came from getId().toString(), so Long.parseLong reads it back. The
                    // cursor lists that artist's tracks, with the track id in column 0.
                    Cursor trackQuery = CursorFactory.queryItemsByKind(getContext(), Long.parseLong(artistId), "artist");
                    while (trackQuery.moveToNext()) {
                        Long trackId = trackQuery.getLong(0);
                        TrackInfo track = MediaUtils.getTrackInfo(trackId.toString(), getActivity().getApplicationContext());
                        if (track == null) {
                            // A missing track aborts the whole loop. Files and rows already
                            // deleted stay deleted, artists later in the list are not touched, and
                            // the summary toast is skipped.
                            Toast.makeText(getActivity(), "Sorry..There seems to be a problem with deleting the file.", Toast.LENGTH_SHORT).show();
                            MediaUtils.closeCursor(trackQuery);
                            return;
                        }
                        final File targetFile = new File(track.getPath());
                        boolean deleted = targetFile.delete();
                        // The MediaStore row and the song info are removed only when File.delete
                        // returned true. If the file delete fails, the row is kept.
                        if (deleted) {
                            // The selection matches the MediaStore row whose _id equals this track
                            // id; trackId is a Long, so the value is digits only.
                            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id LIKE \"" + trackId + "\"", null);
                            SongInfoDatabase.getInstance(getActivity().getApplicationContext()).deleteSong(trackId.toString());
                        }
                    }
                    MediaUtils.closeCursor(trackQuery);
                    // The artist row is removed even when some of its file deletes failed. indexOf
                    // finds the entry's current position, which shifts as earlier rows are
                    // removed.
                    adapter.removeItem(ArtistAdapter.artists.indexOf(selectedArtists.get(i)));
                }
                // len is the number of selected artist ids, e.g. 3 selected gives "3 Artists
                // deleted", whether or not every file was removed.
                Toast.makeText(getActivity(), len+" Artists deleted", Toast.LENGTH_SHORT).show();
                dialog.cancel();
            }
        }

    }

    /**
     * Called only when artists were found, after setupAdapter, so the scroller is bound to a list
     * that already has its adapter.
     */
    private void setupFastScroller(View rootView){
        VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) rootView.findViewById(R.id.third_frag_fast_scroller);
        fastScroller.setVisibility(View.VISIBLE);
        // Connect the recycler to the scroller (to let the scroller scroll the list)
        fastScroller.setRecyclerView(recyclerView);

        // Connect the scroller to the recycler (to let the recycler scroll the scroller's handle)
        recyclerView.setOnScrollListener(fastScroller.getOnScrollListener());

        // Connect the section indicator to the scroller
        fastScroller.setHandleColor(ThemeSettings.accentColor);
        xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator fastScrollerSectionIndicator = (xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator) rootView.findViewById(R.id.third_frag_fast_scroller_section_title_indicator);
        fastScrollerSectionIndicator.setVisibility(View.VISIBLE);
        fastScroller.setSectionIndicator(fastScrollerSectionIndicator);
    }


    private class ArtistLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The clock view is looked up here rather than in onCreateView, so loadingIndicator is
            // set only once the task starts.
            loadingIndicator = (ImageView) rootView.findViewById(R.id.loading_clock);
            loadingIndicator.setVisibility(View.VISIBLE);
            Drawable unwrappedDrawable = getResources().getDrawable(R.drawable.clock);
            // SRC_ATOP tints the clock's opaque pixels with the theme text color and keeps its
            // transparent areas.
            unwrappedDrawable.setColorFilter(ThemeSettings.textColor, PorterDuff.Mode.SRC_ATOP);
            loadingIndicator.setImageDrawable(unwrappedDrawable);
        }

        protected Void doInBackground(Void... vararg) {
            // The indexes noted here are the column order that the reads below rely on; the cursor
            // from queryByCategory must return its columns in this order.
            String[] projection = {
                    MediaStore.Audio.Artists._ID,               //0
                    MediaStore.Audio.Artists.ARTIST,            //1
                    MediaStore.Audio.Artists.NUMBER_OF_TRACKS,  //2
                    MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,  //3
            };
            // Counts only the rows that are kept, so each PlaylistEntry index is its position in
            // artists.
            int count = 0;
            Cursor cursor = CursorFactory.queryByCategory(getContext(), "artists");
            // A null cursor leaves count at 0, which shows the empty message.
            if (cursor != null) {
                Long id;
                String artistName;
                int nTracks;
                int nAlbums;
                while(cursor.moveToNext()){
                    artistName = cursor.getString(1);
                    nTracks = cursor.getInt(2);
                    nAlbums = cursor.getInt(3);
                    id = cursor.getLong(0);
                    // Rows with no name, zero albums, zero tracks or id 0 are skipped. For
                    // example, with three rows where the second has 0 tracks, the entries get
                    // indexes 0 and 1.
                    if(artistName != null && nAlbums != 0 && nTracks != 0 && id != 0) {
                        artists.add(new PlaylistEntry(count, id, artistName, nAlbums, nTracks));
                        count++;
                    }
                }
                MediaUtils.closeCursor(cursor);
            }

            // count never goes negative, so this fires exactly when no row passed the filter.
            if(count <= 0) noArtistsFound = true;
            return null;
        }

        protected void showArtists(Void vararg){
            super.onPostExecute(vararg);
            loadingIndicator.setVisibility(View.GONE);
            // When no artists are found, the adapter and fast scroller are never set up and the
            // RecyclerView is hidden.
            if(noArtistsFound) {
                emptyMessage.setVisibility(View.VISIBLE);
                emptyMessage.setTextColor(ThemeSettings.textColor);
                recyclerView.setVisibility(View.GONE);
            } else {
                setupAdapter();
                setupFastScroller(rootView);
            }
        }


        @Override
        protected void onPostExecute(Void result) {

            // Runs on the UI thread after doInBackground, so the view changes in showArtists are
            // allowed here.
            showArtists(result);
        }

    }
}
