/*
 * Browses the device's audio library as a folder tree built only from file paths. onCreateView
 * loads each audio path and its media id from a cursor into folderPaths and the shared
 * MainActivity.songIdMap. refreshList then derives the entries one level below currentPath and
 * splits them into sub-folders and songs. Tapping a folder descends by extending currentPath and
 * raising depth, while Back strips the last segment and lowers depth; both then rebuild the list.
 * Per-row popup menus and a long-press multi-select action mode use collectPaths to turn an entry
 * into the song paths under its prefix, then pass the matching ids to play, queue, share, playlist
 * or delete actions.
 */
package com.evterex.musicplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * Acts as its own ItemSelectionListener, so the adapter's view holders report taps and long
 * presses back here, where the action mode and the selection count are managed.
 */
public class FoldersFragment extends Fragment implements ItemSelectionListener {

    View rootView;
    RecyclerView recyclerView;
    /**
     * Song entries of the current folder, sorted by title; each keeps its media id in the artist
     * field.
     */
    ArrayList<Track> songItems;
    /**
     * Sub-folder entries of the current folder, sorted by title; their artist field stays null,
     * which is how the adapter tells them apart from songs.
     */
    ArrayList<Track> folderItems;
    /**
     * Folders followed by songs. This same list instance is handed to the adapter as its data, so
     * refreshList must clear and refill it rather than assign a new list.
     */
    ArrayList<Track> displayItems;
    FolderAdapter adapter;
    private MultiSelectCallback actionCallback;
    private ActionMode actionMode;
    /**
     * Distinct next-segment names under currentPath, rebuilt by each refreshList; many files in
     * one folder collapse to a single name here.
     */
    HashSet<String> currentNames = null;
    /**
     * Every non-null audio file path from the media cursor, in cursor order; refreshList and
     * collectPaths scan it by prefix.
     */
    ArrayList<String> folderPaths;
    /**
     * How many entries of folderPaths the scans read; refreshList and both delete listeners reset
     * it to folderPaths.size() after the list changes.
     */
    int pathCount = 0;
    /**
     * Media ids of the songs in the current folder in display order; used as the playing list and
     * to find a tapped song's start index.
     */
    ArrayList<String> songIds;

    /**
     * Index into a path split on '/' where the next name sits. Because split puts an empty string
     * at index 0, it equals the number of folder segments in currentPath plus one: '/' has depth
     * 1, '/storage/' has depth 2.
     */
    int depth =1;
    /**
     * Folder being shown, kept starting and ending with '/' so that appending a child name gives a
     * full file or folder path.
     */
    String currentPath="/";
    RelativeLayout outerLayout;
    RelativeLayout buttonOuter;
    Button defaultFolderButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recreated on each view creation, so the map holds only the paths the cursor below loads.
        MainActivity.songIdMap = new HashMap<>();
        folderPaths = new ArrayList<>();
        actionCallback = new MultiSelectCallback();
        MyApplication myApplication = (MyApplication) getActivity().getApplication();

        rootView = inflater.inflate(R.layout.sixh_fragment_test, container, false);


        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ProximaNova-Regular.otf");

        // Saves the folder being viewed as the default that later view creations reopen.
        defaultFolderButton = (Button)rootView.findViewById(R.id.set_default_folder);
        defaultFolderButton.setTypeface(font);
        defaultFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The folder depth is stored in PlayerState.defaultFolderDepth next to the path.
                // onCreateView reads the pair back to reopen this folder.
                PlayerState.defaultFolderDepth = depth;
                PlayerState.defaultFolder = currentPath;
                Toast.makeText(getActivity(),"'"+currentPath+"' will be the Default Folder",Toast.LENGTH_SHORT).show();
                // Hidden because the shown folder is now the default; refreshList shows it again
                // once currentPath differs from the saved folder.
                defaultFolderButton.setVisibility(View.GONE);
            }
        });

        outerLayout = (RelativeLayout) rootView.findViewById(R.id.sixthFragOuter);
        outerLayout.setBackgroundColor(ThemeSettings.backgroundColor);
        // Only theme 2 also recolors the button strip; other themes keep the layout's own
        // background there.
        if(ThemeSettings.themeIndex == 2){
            buttonOuter = (RelativeLayout) rootView.findViewById(R.id.button_outer);
            buttonOuter.setBackgroundColor(ThemeSettings.backgroundColor);
        }

        recyclerView = (RecyclerView)rootView.findViewById(R.id.sixthFragRecycler);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        displayItems = new ArrayList<>();
        folderItems =new ArrayList<>();
        songItems = new ArrayList<>();

        // Each row supplies a file path in _data and its media id in _id; rows with a null path
        // are skipped, so the prefix scans never meet a null entry.
        Cursor cursor = CursorFactory.queryByCategory(getContext(), "folders");
        if (cursor != null) {

            while (cursor.moveToNext()) {

                String fp = cursor.getString(cursor.getColumnIndex("_data"));
                cursor.getString(cursor.getColumnIndex("title"));
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                if(fp!=null) {
                    folderPaths.add(fp);
                    MainActivity.songIdMap.put(fp, id);
                }
            }
            MediaUtils.closeCursor(cursor);
        }
        // The root view has to hold focus for its key listener to receive the Back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back goes one folder up, or closes the activity at the top level
                if ((event.getAction() == KeyEvent.ACTION_UP)) {
                    // Only key-up reaches this switch, so one press of Back moves up exactly one
                    // level; key-down is not handled.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // Depth 1 is the root, so dropping to 0 or below means Back was
                            // pressed at the top level and the activity closes.
                            depth--;
                            if(depth<=0){
                                getActivity().finish();
                                return true;
                            }
                            else {
                                getActivity().getSupportFragmentManager().popBackStack();
                                // Rebuilds currentPath without its last segment: '/storage/music/'
                                // splits to ['', 'storage', 'music'] because split drops trailing
                                // empty strings; removing the leading empty string and 'music'
                                // leaves ['storage'], giving '/storage/'.
                                List<String> items = Arrays.asList(currentPath.split("/"));
                                ArrayList<String> stringArrayList = new ArrayList<>();
                                stringArrayList.addAll(items);
                                stringArrayList.remove(0);
                                stringArrayList.remove(stringArrayList.size() - 1);
                                currentPath = "/";
                                for (String s : stringArrayList) {
                                    currentPath = currentPath + s + "/";
                                }
                                refreshList();
                                return true;
                            }
                    }
                }
                // Other keys and key-down events return false and fall through to normal handling.
                return false;
            }
        });

        // A depth of -1 together with an empty folder means no default was saved, so browsing
        // starts at the root; otherwise the saved depth and path pair reopens that folder.
        if(PlayerState.defaultFolderDepth==-1&& PlayerState.defaultFolder.equals("")) {
            depth = 1;
            currentPath = "/";
        }else{
            depth =PlayerState.defaultFolderDepth;
            currentPath = PlayerState.defaultFolder;
        }
        // Runs before the adapter exists, so this first call only fills displayItems and skips the
        // notify.
        refreshList();

        // The adapter shares displayItems, so later refreshList calls update the visible rows in
        // place.
        adapter = new FolderAdapter(this, displayItems, getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        VerticalRecyclerViewFastScroller fastScroller =
                (VerticalRecyclerViewFastScroller) rootView.findViewById(R.id.sixth_frag_fast_scroller);
        // Connect the recycler to the scroller (to let the scroller scroll the list)
        fastScroller.setRecyclerView(recyclerView);
        // Connect the scroller to the recycler (to let the recycler scroll the scroller's handle)
        recyclerView.setOnScrollListener(fastScroller.getOnScrollListener());
        fastScroller.setHandleColor(ThemeSettings.accentColor);
        return rootView;
    }

    /**
     * Fragments are recreated through a public no-argument constructor, so it has to stay.
     */
    public FoldersFragment() {

    }

    public static FoldersFragment newInstance(String param1) {
        FoldersFragment fragment = new FoldersFragment();
        return fragment;
    }


    /**
     * Binds the shared display list to card rows, with per-position selection state kept by
     * SelectableAdapter. It also owns the per-row popup menus, whose actions work against the
     * fragment's currentPath, folderPaths and songIds.
     */
    public class FolderAdapter extends SelectableAdapter<FolderAdapter.FolderViewHolder>{
        private ItemSelectionListener listener;
        List<Track> folders;
        Activity activity;
        Typeface font;
        Drawable folderIcon;
        Drawable noteIcon;




        /**
         * Both icons are loaded and tinted with the accent color once here, and every row reuses
         * one of these two drawables.
         */
        public FolderAdapter(ItemSelectionListener listener, List<Track> folders, Activity activity) {
            font = Typeface.createFromAsset(activity.getAssets(), "fonts/ProximaNova-Regular.otf");
            this.folders = folders;
            this.activity = activity;
            this.listener = listener;
            noteIcon = FoldersFragment.this.getResources().getDrawable(R.drawable.music_note);
            folderIcon = FoldersFragment.this.getResources().getDrawable(R.drawable.folder_outline);
            noteIcon.setColorFilter(ThemeSettings.accentColor, PorterDuff.Mode.SRC_ATOP);
            folderIcon.setColorFilter(ThemeSettings.accentColor, PorterDuff.Mode.SRC_ATOP);
        }



        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FolderViewHolder holder = new FolderViewHolder(activity,
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.folder_layout, parent, false),
                    listener);
            return holder;
        }

        @Override
        public void onBindViewHolder(FolderViewHolder holder, int position) {
            // Theme 2 uses one flat card color. Other themes stripe the rows, with even positions
            // (0, 2, 4…) in altCardColor and odd ones in backgroundColor.
            if(ThemeSettings.themeIndex==2) {
                holder.cardView.setCardBackgroundColor(ThemeSettings.backgroundColor);
            }
            else{
                if (position % 2 == 0) {
                    holder.cardView.setCardBackgroundColor(ThemeSettings.altCardColor);
                } else {
                    holder.cardView.setCardBackgroundColor(ThemeSettings.backgroundColor);
                }
            }
            // Entries without a song id are folders
            if(folders.get(position).getArtist()==null){
                holder.folderImage.setImageDrawable(folderIcon);
            }
            else{
                holder.folderImage.setImageDrawable(noteIcon);
            }

            holder.nameView.setText(folders.get(position).getTitle());
            holder.nameView.setTextColor(ThemeSettings.textColor);
            holder.nameView.setTypeface(font);
            // A selected row shows the overlay and hides its overflow button, so the popup cannot
            // open on rows that are part of a multi-selection.
            holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);

            // The listener captures the position at bind time, so rows must be rebound when
            // positions shift; removeItem notifies the trailing range for this reason.
            holder.overflowView.setOnClickListener(new FolderClickListener(position));
            holder.overflowView.setVisibility(isSelected(position) ? View.INVISIBLE : View.VISIBLE);



        }


        @Override
        public int getItemCount() {
            return folders.size();
        }

        /**
         * Negative positions are ignored, such as -1 from indexOf when an entry is no longer
         * present. Removing shifts later rows up by one, so every row from the position onward is
         * re-notified and rebinds its stored position.
         */
        public void removeItem(int position) {
            if (position >= 0) {
                folders.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, folders.size());
            }
        }

        /**
         * Opens the popup for the entry at the position captured when the row was bound.
         */
        class FolderClickListener implements View.OnClickListener {

            final int position;

            FolderClickListener(int pos) {
                position = pos;
            }

            @Override
            public void onClick(View view) {
                showPopupMenu(view, folders.get(position), position);
            }

        }

        private void showPopupMenu(View view, Track folder, int position) {


                // Built fresh on each tap from the menu resource, anchored to the tapped overflow
                // icon.
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.inflate(R.menu.menu_folders_popup);


                final String folderName = folder.getTitle();
                final String fullPath;
                // Songs keep their exact path; folders get a trailing '/' so the prefix scan in
                // collectPaths matches only files inside that folder. For example '/music/rock/'
                // does not match '/music/rockabilly/a.mp3', while '/music/rock' would.
                if (hasMediaId(currentPath + folderName))
                    fullPath = currentPath + folderName;
                else {
                    fullPath = currentPath + folderName + "/";
                }
                popup.setOnMenuItemClickListener(new FolderMenuListener(fullPath,folderName, folder,position));
                popup.show();

        }


        /**
         * Carries the row's full path, name, entry and position into the menu callback, which runs
         * after the popup has been shown.
         */
        class FolderMenuListener implements PopupMenu.OnMenuItemClickListener {

            final String fullPath;
            final String folderName;
            final Track folder;
            final int position;

            FolderMenuListener(String fullPath, String folderName, Track folder, int position){
                this.fullPath = fullPath;
                this.folderName = folderName;
                this.folder = folder;
                this.position = position;
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.cnt_menu_play:

                        // A folder plays every file under its prefix, in HashSet iteration order,
                        // from index 0 without shuffle; a song plays the current folder's song
                        // list from its own position.
                        if (!(hasMediaId(currentPath+folderName))) {

                            HashSet<String> songSet = collectPaths(fullPath);
                            int songCount = songSet.size();
                            ArrayList<String> idList = new ArrayList<>();
                            for (String s : songSet) {
                                idList.add(MainActivity.songIdMap.get(s));
                            }

                            MediaUtils.play(getActivity(), idList, 0, false);
                            break;
                        } else {

                            // The entry's artist field holds its media id, so indexOf finds its
                            // index in songIds, which follows the same title order as the song
                            // rows.
                            MediaUtils.play(getActivity(), songIds, songIds.indexOf(folder.getArtist()), false);
                            break;
                        }

                    case R.id.cnt_menu_add_queue:

                        ArrayList<String> idL = new ArrayList<>();
                        // A folder queues every id under its prefix; a song queues only its own
                        // id.
                        if (!(hasMediaId(currentPath+folderName))) {
                            HashSet<String> set = collectPaths(fullPath);
                            int count = set.size();
                            ArrayList<String> songIdList = new ArrayList<>();
                            for (String s : set) {
                                songIdList.add(MainActivity.songIdMap.get(s));
                            }
                            MediaUtils.addToQueue(getActivity(), songIdList);
                            break;
                        }
                        else {

                            idL.add(folder.getArtist());

                            MediaUtils.addToQueue(getActivity(),idL);
                            break;
                        }




                    case R.id.cnt_menu_play_next:

                        ArrayList<String> idL1 = new ArrayList<>();

                        // Same split as queueing, but the ids are handed to playNext instead.
                        if (!(hasMediaId(currentPath+folderName))) {

                            HashSet<String> set = collectPaths(fullPath);
                            int count = set.size();
                            ArrayList<String> songIdList = new ArrayList<>();
                            for (String str : set) {
                                songIdList.add(MainActivity.songIdMap.get(str));
                            }
                            MediaUtils.playNext(getActivity(), songIdList);
                            break;
                        }
                        else {
                            idL1.add(folder.getArtist());
                            MediaUtils.playNext(getActivity(), idL1);
                            break;
                        }

                    case R.id.cnt_mnu_delete:

                        // For a song the path itself is the prefix, so the set holds that file.
                        // The ids are gathered now and used only if the dialog's positive button
                        // is pressed.
                        ArrayList<String> deleteIds = new ArrayList<>();
                        for(String str : collectPaths(fullPath)){
                            deleteIds.add(MainActivity.songIdMap.get(str));
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Confirm Delete");
                        builder.setMessage("Are you sure you want to permanently delete the selected song?");
                        builder.setCancelable(true);
                        builder.setPositiveButton("Yes", new SingleDeleteListener(deleteIds));
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.create().show();
                        break;

                    case R.id.cnt_mnu_share:

                        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        intent.setType("audio/*");
                        java.util.ArrayList<Uri> files = new java.util.ArrayList<Uri>();
                        for (String s : collectPaths(fullPath)) {
                            Uri u = Uri.parse("file://" + s);
                            files.add(u);
                        }
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);


                        // Wrapping the send intent in a chooser makes the system ask which app
                        // receives the files.
                        Intent finalIntent = new Intent(Intent.ACTION_CHOOSER);
                        finalIntent.putExtra(Intent.EXTRA_INTENT, intent);
                        finalIntent.putExtra(Intent.EXTRA_TITLE, "title");
                        // Offer Bluetooth directly as an extra share target
                        Intent bluetoothShare = new Intent();
                        bluetoothShare.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                        bluetoothShare.setPackage("com.android.bluetooth");
                        bluetoothShare.setType("*/*");
                        bluetoothShare.setAction(Intent.ACTION_SEND_MULTIPLE);
                        finalIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{bluetoothShare});
                        startActivity(finalIntent);


                        break;

                    case R.id.addToPlaylist:
                        // The playlist picker receives the ids under the 'selectedIdList' extra.
                        Intent modeIntent = new Intent(getActivity(), PlayListSelectionTest.class);
                        int count = collectPaths(fullPath).size();
                        ArrayList<String> idL3 = new ArrayList<>();

                        for (String str : collectPaths(fullPath)) {
                            idL3.add(MainActivity.songIdMap.get(str));
                        }
                        modeIntent.putExtra("selectedIdList", idL3);
                        startActivity(modeIntent);
                        break;
                }


                // Every menu item is reported as handled, including ids the switch does not list.
                return true;
            }

            /**
             * Deletes the confirmed songs from storage, the media store and every in-memory list,
             * then drops the row that opened the menu.
             */
            class SingleDeleteListener implements DialogInterface.OnClickListener {

                final ArrayList songs;

                SingleDeleteListener(ArrayList songs){

                    this.songs = songs;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();
                    int totalSongDeleted = songs.size();
                    int deletedCount = 0;
                    for(int i = 0; i<totalSongDeleted; ++i ){
                        String songId = (String) songs.get(i);
                        TrackInfo trackInfo = MediaUtils.getTrackInfo(songId, getActivity().getApplicationContext());
                        // An id that getTrackInfo cannot resolve stops the loop at once with an
                        // error toast; files deleted before it stay deleted, and the count toast
                        // and row removal are skipped.
                        if(trackInfo==null){
                            Toast.makeText(getActivity(),"Sorry..There seems to be a problem with deleting the file."  , Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String filename = trackInfo.getPath();
                        File file = new File(filename);
                        boolean deleted = file.delete();
                        // The records are removed only when the file itself was deleted, so a file
                        // that failed to delete stays listed in the media store, the maps and the
                        // lists.
                        if (deleted) {
                            // The id is bound as a selection argument; with no wildcard characters
                            // in it, LIKE matches only that id.
                            String where = MediaStore.Audio.Media._ID+ " LIKE ?";
                            contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, new String[]{songId});
                            // songIds, folderPaths and songIdMap are all cleaned so later scans
                            // and playback no longer see the deleted file.
                            songIds.remove(songId);
                            folderPaths.remove(filename);
                            // Keeps pathCount in step with the shortened folderPaths so later
                            // scans do not index past its end.
                            pathCount = folderPaths.size();
                            MainActivity.songIdMap.remove(filename);
                            SongInfoDatabase.getInstance(activity.getApplicationContext()).deleteSong(songId);
                            deletedCount++;
                        }
                    }
                    Toast.makeText(getActivity(), deletedCount+ " Songs Deleted", Toast.LENGTH_SHORT).show();
                    // Uses the position captured when the menu opened.
                    removeItem(position);
                    dialog.cancel();
                }
            }
        }


        /**
         * Holds one row's views and routes taps: outside action mode a song plays and a folder
         * opens; inside it, taps toggle selection through the listener.
         */
        public class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnLongClickListener {
            TextView nameView;
            Activity activity;
            CardView cardView;
            ImageView overflowView;
            View selectedOverlay;
            private ItemSelectionListener listener;
            ImageView folderImage;

            public FolderViewHolder(Activity activity, View itemView, ItemSelectionListener listener) {
                super(itemView);
                cardView = (CardView) itemView.findViewById(R.id.cv);
                nameView = (TextView) itemView.findViewById(R.id.folder_name);
                this.activity = activity;
                overflowView = (ImageView) itemView.findViewById(R.id.my_overflow);
                selectedOverlay = itemView.findViewById(R.id.selected_overlay);
                folderImage = (ImageView) itemView.findViewById(R.id.folder_image);
                this.listener = listener;
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }


            @Override
            public boolean onLongClick(View v) {
                // A long press counts as handled only when a listener exists and returns true; the
                // fragment's listener returns true, which also stops a click from following the
                // long press.
                return listener != null && listener.onItemLongPressed(getAdapterPosition());
            }

            @Override
            public void onClick(View view) {

                // The static flag set by the action-mode callback decides whether a tap navigates
                // or selects.
                if (!MainActivity.actionModeActive) {
                        String name = folders.get(getAdapterPosition()).getTitle();
                        // For a folder the map has no id, so get returns null and i becomes -1; i
                        // is used only in the song branch.
                        int i = songIds.indexOf(MainActivity.songIdMap.get(currentPath + name));
                        Intent intent1;
                        if (hasMediaId(currentPath + name)) {
                            // PlayActivity receives the whole folder's song ids as 'playingList'
                            // and the tapped song's index as 'position'.
                            intent1 = new Intent(activity, PlayActivity.class);
                            intent1.putExtra("do", "Play");
                            intent1.putExtra("position", i);
                            intent1.putStringArrayListExtra("playingList", songIds);
                            activity.startActivity(intent1);
                        } else {
                            // Depth and currentPath must change together, or refreshList would
                            // read the wrong segment from each split path.
                            ++depth;
                            currentPath = currentPath + name + "/";
                            refreshList();
                        }

                    } else if (listener != null)
                        listener.onItemSelected(getAdapterPosition());

                }

        }
    }


    /**
     * Rebuilds the shown entries for currentPath and depth from folderPaths and the id map, and
     * sets the default-folder button's visibility.
     */
    public void refreshList() {


        // The button is hidden only while the shown folder is already the saved default.
        if(PlayerState.defaultFolder!=null && PlayerState.defaultFolder.equals(currentPath)){
            defaultFolderButton.setVisibility(View.GONE);
        }
        else{
            defaultFolderButton.setVisibility(View.VISIBLE);
        }

        displayItems.clear();
        folderItems.clear();
        songItems.clear();
        // Re-synced because the delete listeners shrink folderPaths.
        pathCount = folderPaths.size();
        currentNames = new HashSet<>();
        // A fresh list on each rebuild; later taps, popups and PlayActivity read the ids in the
        // state left by the last refresh.
        songIds = new ArrayList<>();
        // Every path below the current folder contributes its next path segment
        for (int i = 0; i < pathCount; i++) {
            String filePath = folderPaths.get(i);
            // indexOf(...) == 0 is a prefix test. With currentPath '/storage/' and depth 2,
            // '/storage/music/a.mp3' splits to ['', 'storage', 'music', 'a.mp3'] and contributes
            // 'music', while '/storage/b.mp3' contributes the song name 'b.mp3'.
            if (filePath.indexOf(currentPath) == 0) {
                List<String> items = Arrays.asList(filePath.split("/"));
                String siblingName = items.get(depth);
                currentNames.add(siblingName);
            }
        }
        int x = 0;

        // A name is a song when currentPath plus the name is an exact key in the id map; any other
        // name is a sub-folder.
        for (String name : currentNames) {

            Track dir = new Track(x, name, currentPath);
            ++x;
            if (hasMediaId(currentPath+name)) {
                // The media id goes into the artist field, which the adapter, the popup menus and
                // the songIds list read back as the song id.
                dir.setArtist(MainActivity.songIdMap.get(currentPath+name));
                songItems.add(dir);
            } else {
                folderItems.add(dir);
            }
        }
        NameComparator nameComparator = new NameComparator();
        Collections.sort(folderItems, nameComparator);
        Collections.sort(songItems, nameComparator);
        // Collected after sorting so that songIds follows the order of the song rows on screen.
        for(Track o : songItems){
            songIds.add(o.getArtist());
        }
        // Folders are listed before songs
        displayItems.addAll(folderItems);
       displayItems.addAll(songItems);

       // Null on the first call from onCreateView, where the adapter is created afterwards.
       if(adapter!=null) {
           adapter.notifyDataSetChanged();
       }
    }

    /**
     * Orders entries by title with String.compareTo, which is case-sensitive: 'Zed' sorts before
     * 'abc' because uppercase letters have lower code points.
     */
    public class NameComparator implements Comparator {
        @Override
        public int compare(Object o, Object o1) {
            return compareByName((Track)o , (Track)o1);
        }
        public int compareByName(Track file1, Track file2) {
            return file1.getTitle().compareTo(file2.getTitle());
        }
    }


    /**
     * Plain taps change selection only while an action mode is open.
     */
    @Override
    public void onItemSelected(int position) {
        if (actionMode != null) {
            updateSelection(position);
        }
    }

    /**
     * The first long press opens the action mode; that press and every later one toggle the
     * pressed row.
     */
    @Override
    public boolean onItemLongPressed(int position) {

        if (actionMode == null) {
            actionMode = ((android.support.v7.app.AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);
        }
        updateSelection(position);
        return true;
    }

    /**
     * At zero selections finishing the mode runs onDestroyActionMode, which clears the flag and
     * restores the bottom bar. Otherwise the title shows the count, for example '3 item(s)
     * selected'.
     */
    private void updateSelection(int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedCount();
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count) + " item(s) selected");
            actionMode.invalidate();
        }
    }





    /**
     * Drives the multi-select bar: each item maps every selected row to song ids and acts on all
     * of them at once.
     */
    private class MultiSelectCallback implements ActionMode.Callback {

        private final String tag = MultiSelectCallback.class.getSimpleName();
        public ArrayList<Track> selectedFolders;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // actionModeActive is a static flag checked by the row click handler. The bottom bar is
            // collapsed to zero height while the mode is open and restored in onDestroyActionMode.
            MainActivity.actionModeActive = true;
            MainActivity.bottomBar.getLayoutParams().height = 0;
            mode.getMenuInflater().inflate(R.menu.multi_choice_options, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }





        /**
         * Stores the selected entries in selectedFolders, which MultiDeleteListener reads later,
         * and returns their titles in reverse of getSelectedItems order. adapter.folders and
         * displayItems are the same list, so both lookups see the same entries.
         */
        private ArrayList<String> getSelectedNames() {
            List<Integer> items = adapter.getSelectedItems();
            ArrayList<String> selFolders = new ArrayList<>();
            selectedFolders = new ArrayList<>();
            int l = items.size();
            for (int i = 0; i < l; ++i) {
                selectedFolders.add(adapter.folders.get(items.get(i)));
                selFolders.add(displayItems.get(items.get(i)).getTitle());
            }
            Collections.reverse(selFolders);
            return selFolders;
        }


        /**
         * Deletes each song the same way as SingleDeleteListener, then removes every selected row
         * from the list.
         */
        class MultiDeleteListener implements DialogInterface.OnClickListener {

            final ArrayList songs;

            MultiDeleteListener(ArrayList songs){
                this.songs = songs;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();
                int totalSongDeleted = songs.size();
                int deletedCount = 0;
                for(int i = 0; i<totalSongDeleted; ++i ){
                    String songId = (String) songs.get(i);
                    TrackInfo trackInfo = MediaUtils.getTrackInfo(songId, getActivity().getApplicationContext());
                    if(trackInfo==null){
                        Toast.makeText(getActivity(),"Sorry..There seems to be a problem with deleting the file."  , Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String filename = trackInfo.getPath();
                    File file = new File(filename);
                    boolean deleted = file.delete();
                    if (deleted) {
                        String where = MediaStore.Audio.Media._ID+ " LIKE ?";
                        contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, new String[]{songId});
                        songIds.remove(songId);
                        folderPaths.remove(filename);
                        pathCount = folderPaths.size();
                        MainActivity.songIdMap.remove(filename);
                        SongInfoDatabase.getInstance(getActivity().getApplicationContext()).deleteSong(songId);
                        deletedCount++;
                    }
                }
                Toast.makeText(getActivity(), deletedCount +" songs deleted" , Toast.LENGTH_SHORT).show();
                for(Track folder : selectedFolders){
                    // Each index is looked up again because every removal shifts later rows up; an
                    // entry that is not found gives -1, which removeItem ignores.
                    int pos = adapter.folders.indexOf(folder);
                    adapter.removeItem(pos);
                }
                dialog.cancel();
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Read before the switch, and before finish() below clears the selection, so
            // selectedFolders is already filled when a delete dialog is confirmed later.
            ArrayList<String> selectedFolders = getSelectedNames();
            int folderCount = selectedFolders.size();
            String dir;
            HashSet<String> fullFileNameSet;
            switch (item.getItemId()) {

                case R.id.itemPlay:

                    ArrayList<String> songsL = new ArrayList<>();
                    for (int i = 0; i < folderCount; i++) {
                        dir = selectedFolders.get(i);
                        String fullPath;
                        // Same rule as the popup: a song path stays as it is, a folder gets a
                        // trailing '/' so only its own files match.
                        if(hasMediaId(currentPath+dir))
                            fullPath = currentPath + dir;
                        else
                            fullPath = currentPath + dir + "/";
                        // Ids are appended in the order of the selected names; within a folder the
                        // HashSet's order applies.
                        fullFileNameSet = collectPaths(fullPath);
                        for (String s : fullFileNameSet) {
                            songsL.add(MainActivity.songIdMap.get(s));
                        }
                    }

                  // Starts at index 0 without shuffle; the shuffle item differs only by passing
                  // true.
                  MediaUtils.play(getActivity(), songsL, 0, false);


                    break;

                case R.id.itemShuffle:
                    ArrayList<String> songL1 = new ArrayList<>();
                    for (int i = 0; i < folderCount; i++) {
                        dir = selectedFolders.get(i);
                        String fullPath;
                        if(hasMediaId(currentPath+dir))
                            fullPath = currentPath + dir;
                        else
                            fullPath = currentPath + dir + "/";
                        fullFileNameSet = collectPaths(fullPath);
                        for (String s : fullFileNameSet) {
                            songL1.add(MainActivity.songIdMap.get(s));
                        }
                    }


                 MediaUtils.play(getActivity(), songL1, 0, true);

                    break;

                case R.id.itemAddQueue:
                    ArrayList<String> songls = new ArrayList<>();
                    for (int i = 0; i < folderCount; i++) {
                        dir = selectedFolders.get(i);
                        String fullPath;
                        if(hasMediaId(currentPath+dir))
                            fullPath = currentPath + dir;
                        else
                            fullPath = currentPath + dir + "/";
                        // Collects the selected songs for queueing using the same path rule as the
                        // play items.
                        fullFileNameSet = FoldersFragment.this.collectPaths(fullPath);
                        for (String s : fullFileNameSet) {
                            songls.add(MainActivity.songIdMap.get(s));
                        }
                    }
                    MediaUtils.addToQueue(getActivity(), songls);
                    break;

                case R.id.itemPlayNext:



                    ArrayList<String> songIdListPlayNext = new ArrayList<>();
                    for (int i = 0; i < folderCount; i++) {
                        dir = selectedFolders.get(i);
                        String fullPath;
                        if(hasMediaId(currentPath+dir))
                            fullPath = currentPath + dir;
                        else
                            fullPath = currentPath + dir + "/";
                        fullFileNameSet = FoldersFragment.this.collectPaths(fullPath);
                        for (String str : fullFileNameSet) {
                            songIdListPlayNext.add(MainActivity.songIdMap.get(str));
                        }
                    }

           MediaUtils.playNext(getActivity(), songIdListPlayNext);

                    break;

                case R.id.itemShare:
                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("audio/*");
                    java.util.ArrayList<Uri> files = new java.util.ArrayList<Uri>();
                    for (int i = 0; i < folderCount; i++) {
                        dir = selectedFolders.get(i);
                        String fullPath;
                        if(hasMediaId(currentPath+dir))
                            fullPath = currentPath + dir;
                        else
                            fullPath = currentPath + dir + "/";
                        fullFileNameSet = collectPaths(fullPath);
                        for (String s : fullFileNameSet) {
                            Uri u = Uri.parse("file://" + s);
                            files.add(u);
                        }

                    }
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                    Intent finalIntent = new Intent(Intent.ACTION_CHOOSER);
                    finalIntent.putExtra(Intent.EXTRA_INTENT, intent);
                    finalIntent.putExtra(Intent.EXTRA_TITLE, "title");
                    Intent bluetoothShare = new Intent();
                    bluetoothShare.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                    bluetoothShare.setPackage("com.android.bluetooth");
                    bluetoothShare.setType("*/*");
                    bluetoothShare.setAction(Intent.ACTION_SEND_MULTIPLE);
                    finalIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{bluetoothShare});
                    startActivity(finalIntent);
                    break;

                case R.id.itemToPlaylist:

                    Intent modeIntent = new Intent(getActivity(), PlayListSelectionTest.class);

                    ArrayList<String> songList = new ArrayList<>();
                    for (int i = 0; i < folderCount; i++) {
                        dir = selectedFolders.get(i);
                        String fullPath;
                        if(hasMediaId(currentPath+dir))
                            fullPath = currentPath + dir;
                        else
                            fullPath = currentPath + dir + "/";

                        HashSet<String> set = collectPaths(fullPath);
                        int count = set.size();
                        for (String s : set) {
                            songList.add(MainActivity.songIdMap.get(s));
                        }
                    }

                    // The playlist picker receives the combined ids under the 'selectedIdList'
                    // extra.
                    modeIntent.putExtra("selectedIdList", songList);
                    startActivity(modeIntent);
                    break;

                case R.id.itemDelete:



                    ArrayList<String> songIdsTemp = new ArrayList<>();
                    for (int i = 0; i < folderCount; i++) {
                        dir = selectedFolders.get(i);
                        String fullPath;
                        if(hasMediaId(currentPath+dir))
                            fullPath = currentPath + dir;
                        else
                            fullPath = currentPath + dir + "/";
                        // Ids are gathered before the dialog opens; nothing is deleted until the
                        // positive button is pressed.
                        fullFileNameSet = collectPaths(fullPath);
                        for (String s : fullFileNameSet) {
                            songIdsTemp.add(MainActivity.songIdMap.get(s));
                        }
                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Confirm Delete");
                    builder.setMessage("Are you sure you want to permanently delete the selected songs?");
                    builder.setCancelable(true);

                    // The listener keeps this id list, so it does not depend on the selection,
                    // which finish() clears below.
                    builder.setPositiveButton("Yes", new MultiDeleteListener(songIdsTemp));

                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.create().show();


                    break;

                default:
                    break;
            }
            // The mode closes after every item, including delete, whose dialog is still open at
            // this point; MultiDeleteListener works from the ids and the selectedFolders captured
            // above.
            FoldersFragment.this.actionMode.finish();
            return false;
        }

        /**
         * Runs on finish() or when the user closes the bar. Setting actionMode to null lets the
         * next long press start a new mode, and the bottom bar gets its saved height back.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelections();
            MainActivity.actionModeActive = false;
            actionMode = null;
            MainActivity.bottomBar.getLayoutParams().height = MainActivity.bottomBarHeight;
        }
    }





    /**
     * Returns every stored file path that starts with p, reading the first pathCount entries. A
     * folder prefix ending in '/' yields the files beneath it at any depth, a song path yields
     * that file, and no match gives an empty set.
     */
    public HashSet<String> collectPaths(String p){
        HashSet<String> set = new HashSet<>();
        for (int i = 0; i < pathCount; i++) {
            String filePath = folderPaths.get(i);
            if (filePath.indexOf(p) == 0) {
                set.add(filePath);
            }
        }

        return set;
    }

    // A path is a song when the library has an id for it
    public boolean hasMediaId(String s){
        // The shared map filled in onCreateView is the only source; the delete listeners remove
        // deleted files from it, so those files stop counting as songs.
        String check = MainActivity.songIdMap.get(s);
        return check!=null;
    }

}
