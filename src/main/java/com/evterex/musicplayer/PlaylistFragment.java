/*
 * Shows a list of playlists: three built-in entries first, then the device's MediaStore playlists,
 * with a fast scroller and theme colours applied. A long press on a user playlist opens an action
 * mode for multi-select, and its menu passes the chosen playlist ids to MediaUtils to queue, play,
 * shuffle, play next or share. A dialog creates a new playlist and then reloads the list. List
 * indices match adapter positions, so the code checks for positions 3 and above wherever selection
 * is involved. While the action mode is open it hides MainActivity's bottom bar through static
 * fields, and onResume skips reloading so the selection survives.
 */
package com.evterex.musicplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class PlaylistFragment extends Fragment implements ItemSelectionListener {
    /**
     * Index equals adapter position; indices 0 to 2 hold the built-in entries.
     */
    ArrayList<PlaylistItem> playlists;
    RecyclerView recyclerView;
    PlaylistAdapter adapter;
    View rootView;
    final String[] projection = {
            MediaStore.Audio.Playlists._ID,
            MediaStore.Audio.Playlists.NAME,
            MediaStore.Audio.Playlists.DATA,
    };

    Typeface typeface;
    /**
     * Non-null only from the first accepted long press until onDestroyActionMode.
     */
    private ActionMode actionMode;
    private PlaylistActionCallback actionCallback;
    RelativeLayout buttonOuter;

    RelativeLayout fragmentOuter;
    TextView sorryMessage;

    public PlaylistFragment() {
        actionCallback = new PlaylistActionCallback();
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {

        // This local shadows the field; it is stored at the next lines so that loadPlaylists,
        // called later from the dialog listener and onResume, can find the fast scroller.
        View rootView = inflater.inflate(R.layout.fifth_frag_test, container, false);
        typeface = Typeface.createFromAsset(getActivity().getAssets() , "fonts/ProximaNova-Regular.otf");
        actionCallback = new PlaylistActionCallback();
        MyApplication application = (MyApplication)getActivity().getApplication();
        this.rootView=rootView;

        sorryMessage = (TextView)rootView.findViewById(R.id.sorryMessage);

        fragmentOuter=(RelativeLayout)rootView.findViewById(R.id.fiftFragOuter);
        fragmentOuter.setBackgroundColor(ThemeSettings.backgroundColor);

        // The button container is only recoloured for theme index 2.
        if(ThemeSettings.themeIndex == 2) {
            buttonOuter=(RelativeLayout)rootView.findViewById(R.id.button_outer);
            buttonOuter.setBackgroundColor(ThemeSettings.backgroundColor);
        }
        recyclerView=(RecyclerView)rootView.findViewById(R.id.fifthFragRecycler) ;
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayout = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayout);

        Button btn = (Button)rootView.findViewById(R.id.create_new_playlist);
        btn.setTypeface(typeface);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreatePlaylistDialog();
            }
        });
        // Must come after the layout manager is set, since it attaches the adapter.
        loadPlaylists(rootView);


        return rootView;
    }

    /**
     * Rebuilds the list and a new adapter from scratch each time, which drops any selection held
     * by the old adapter.
     */
    public void loadPlaylists(View rootView){

        playlists = new ArrayList<PlaylistItem>();
        Cursor playlistCursor = CursorFactory.queryByCategory(getActivity().getApplicationContext(), "playlists");
        // The first three entries are the built-in playlists
        int id = 3;
        addDefaultPlaylists();
        if (playlistCursor != null) {
            while (playlistCursor.moveToNext()) {
                // Rows with a null name are skipped and do not use up an id.
                if (playlistCursor.getString(1) != null) {
                    playlists.add(new PlaylistItem(id, playlistCursor.getLong(0), playlistCursor.getString(1)));
                    id++;
                }
            }
            MediaUtils.closeCursor(playlistCursor);
        }
        if(id>0) {
            adapter = new PlaylistAdapter(this, playlists, getActivity(), false, null);
            recyclerView.setAdapter(adapter);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) rootView.findViewById(R.id.fifth_frag_fast_scroller);

            fastScroller.setVisibility(View.VISIBLE);
            fastScroller.setRecyclerView(recyclerView);

            // Connect the recycler to the scroller (to let the scroller scroll the list)
            recyclerView.setOnScrollListener(fastScroller.getOnScrollListener());
            fastScroller.setHandleColor(ThemeSettings.accentColor);
        }else{
            sorryMessage.setVisibility(View.VISIBLE);
            sorryMessage.setTextColor(ThemeSettings.textColor);
            recyclerView.setVisibility(View.GONE);
        }

    }

    private void showCreatePlaylistDialog()  {
        View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_box, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);
        final EditText edittext=(EditText)promptView.findViewById(R.id.edittext);

        // Not cancelable, so only the two buttons close the dialog.
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("OK", new CreatePlaylistListener(edittext))
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    public static PlaylistFragment newInstance(String text) {

        PlaylistFragment f = new PlaylistFragment();

        return f;
    }

    @Override
    public void onItemSelected( int position) {
        // Neither a tap nor a long press can select the built-in entries at positions 0 to 2.
        if (actionMode != null && position>=3) {
            toggleSelection(position);
        }
    }

    @Override
    public boolean onItemLongPressed( int position) {
        // The built-in entries return false and never open the action mode.
        if (position < 3) return false;
        if (actionMode == null) {
            actionMode = ((android.support.v7.app.AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);
        }

        toggleSelection(position);
        return true;

    }

    /**
     * When the count drops to zero, finish triggers onDestroyActionMode, which clears the
     * selection and nulls actionMode.
     */
    private void toggleSelection( int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedCount();

        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count) + " item(s) selected");
            actionMode.invalidate();
        }

    }
    private class PlaylistActionCallback implements ActionMode.Callback {
        private final String TAG = PlaylistActionCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode( ActionMode mode,  Menu menu) {
            // Setting the bottom bar height to 0 hides it; onDestroyActionMode restores it from
            // MainActivity.bottomBarHeight.
            MainActivity.actionModeActive = true;
            MainActivity.bottomBar.getLayoutParams().height = 0;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.multi_choice_playlist_options, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode( ActionMode mode,  Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked( ActionMode mode,  MenuItem item) {
            // The values are playlist ids as strings, not names.
            ArrayList<String> selectedValues = getSelectedPlaylistIds();
            int count = selectedValues.size();
            switch (item.getItemId()) {
                case R.id.itemAddQueue:
                    MediaUtils.addToQueue(getActivity(), selectedValues, "playlist");
                    break;
                case R.id.itemPlay:
                    MediaUtils.play(getActivity(),selectedValues, "playlist", false);
                    break;
                case R.id.itemPlayNext:
                    MediaUtils.playNext(getActivity(), selectedValues, "playlist");
                    break;
                case R.id.itemShare:
                    PlaylistFragment.this.startActivity(MediaUtils.getShareIntent(getActivity(), selectedValues, "playlist"));
                    break;
                case R.id.itemShuffle:
                    MediaUtils.play(getActivity(),selectedValues, "playlist", true);
                    break;
                default:
                    break;
            }
            // Ends the mode after any item, including unknown ones, so the selection is cleared
            // every time.
            actionMode.finish();
            return true;
        }




        /**
         * Maps each selected adapter position to the playlist at the same list index; since
         * positions below 3 cannot be selected, the built-in entries with id -1 never appear. The
         * result is in reverse of the adapter's order: positions [3, 5] holding ids 10 and 12 give
         * ["12", "10"].
         */
        private ArrayList<String> getSelectedPlaylistIds() {
            List<Integer> selectedItemPositions = adapter.getSelectedItems();
            ArrayList<String> playlistIds = new ArrayList<String>();
            int size = selectedItemPositions.size();
            for (int i = 0; i < size; i++) {
                playlistIds.add(playlists.get(selectedItemPositions.get(i)).getPlaylistId().toString());
            }
            Collections.reverse(playlistIds);
            return playlistIds;
        }
        @Override
        public void onDestroyActionMode( ActionMode mode) {
            // Nulling actionMode here lets onResume reload the list again.
            adapter.clearSelections();
            MainActivity.actionModeActive = false;
            actionMode = null;
            MainActivity.bottomBar.getLayoutParams().height = MainActivity.bottomBarHeight;
        }
    }

    /**
     * Built-in entries use 0 and playlist id -1 and always take positions 0 to 2, the positions
     * the selection guards exclude.
     */
    private void addDefaultPlaylists(){

        playlists.add(new PlaylistItem(0, Long.valueOf(-1), "Recently Added"));
        playlists.add(new PlaylistItem(0, Long.valueOf(-1), "Most Played"));
        playlists.add(new PlaylistItem(0, Long.valueOf(-1), "Recently Played"));
    }

    class CreatePlaylistListener implements android.content.DialogInterface.OnClickListener{

        final EditText titleInput;

        CreatePlaylistListener( EditText editText){
            titleInput = editText;
        }

        @Override
        public void onClick( DialogInterface dialog, int which) {
            String title = titleInput.getText().toString();
            // A blank or whitespace-only title shows a toast and opens a fresh dialog, so the
            // typed text is not kept.
            if (!(title.trim().length() > 0)) {
                Toast.makeText(getActivity(), "You cannot leave the Playlist Title Empty!", Toast.LENGTH_SHORT).show();
                showCreatePlaylistDialog();
            }
            else {
                // The title is passed untrimmed, and the list is reloaded so the new playlist
                // appears.
                MediaUtils.createPlaylist(title , getActivity());
                loadPlaylists(rootView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An open action mode keeps the adapter that holds its selection.
        if (actionMode == null) loadPlaylists(rootView);
    }
}
