/*
 * Loads album rows from MediaStore on a background AsyncTask into the albums list. Then, on the UI
 * thread, it builds either a linear list adapter or a grid adapter over that list and attaches a
 * fast scroller, or shows a message when no usable album was read. Long-pressing an item starts a
 * support action mode, after which taps toggle selection in whichever adapter exists. The action
 * menu plays, queues, shares, adds to a playlist or deletes the selected albums by id. While the
 * mode runs, MainActivity.bottomBar is collapsed and MainActivity.actionModeActive is set, and
 * both are restored when the mode ends.
 */
package com.evterex.musicplayer;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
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
 * Shows albums from MediaStore as a list when PlayerState.albumViewType is 1 and as a grid
 * otherwise. Every branch on that value must agree, since only the matching adapter is ever
 * created.
 */
public class AlbumFragment extends Fragment implements ItemSelectionListener {
	/**
	 * Looked up in onPreExecute, so it only refers to a view once a LoadAlbumsTask has started.
	 */
	ImageView loadingIndicator;
	RelativeLayout outerLayout;
	RecyclerView recyclerView = null;
	/**
	 * Filled from the background thread by loadAlbums and handed to an adapter only after loading
	 * ends, so the adapter never starts from a partly built list.
	 */
	ArrayList<MediaItem> albums;
	View rootView;
	/**
	 * Holds a LinearLayoutManager in list mode or a GridLayoutManager otherwise; both fit this
	 * type because GridLayoutManager extends LinearLayoutManager.
	 */
	LinearLayoutManager layoutManager = null;
	TextView messageView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.second_frag_test, container, false);
		rootView = view;
		// Replaces the instance made by the field initializer, so the selection mode started later
		// uses this one.
		actionModeCallback = new ActionModeCallback();
		MyApplication application = (MyApplication) getActivity().getApplication();
		messageView = (TextView) view.findViewById(R.id.sorryMessage);
		// Must run before LoadAlbumsTask starts, because onPostExecute either hides recyclerView
		// or sets its adapter.
		setupRecyclerView(view);
		outerLayout = (RelativeLayout) view.findViewById(R.id.secondFragOuter);
		outerLayout.setBackgroundColor(ThemeSettings.backgroundColor);
		albums = new ArrayList<>();
		// AsyncTask.execute calls onPreExecute right away on this thread, so rootView must already
		// be assigned above.
		new LoadAlbumsTask().execute();

		return view;
	}

	public static AlbumFragment newInstance(String Args) {
		AlbumFragment fragment = new AlbumFragment();

		return fragment;
	}
    /**
     * onPreExecute shows a tinted clock, doInBackground reads MediaStore off the UI thread, and
     * onPostExecute either shows the empty message or builds the adapter and fast scroller.
     */
    private class LoadAlbumsTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... unused ) {
			loadAlbums();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			loadingIndicator.setVisibility(View.GONE);
			// loadAlbums sets noAlbums when no row passed readAlbumRow, which includes the case of
			// a null cursor.
			if(noAlbums) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setTextColor(ThemeSettings.accentColor);
				recyclerView.setVisibility(View.GONE);
			} else {
				// setupAdapter builds nothing if the fragment is no longer added by the time
				// loading finishes.
				setupAdapter();
				setupFastScroller(rootView);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingIndicator = (ImageView) rootView.findViewById(R.id.loading_clock);
			loadingIndicator.setVisibility(View.VISIBLE);
			Drawable clock = getResources().getDrawable(R.drawable.clock);
			clock.setColorFilter(ThemeSettings.accentColor, PorterDuff.Mode.SRC_ATOP);
			loadingIndicator.setImageDrawable(clock);
		}
	}
	@Override
	public void onItemSelected(int itemPosition) {

		// A plain tap changes selection only while the action mode is running; outside it this
		// method does nothing.
		if (actionMode != null) {
			updateSelectionTitle(itemPosition);
		}
	}

	@Override
	public boolean onItemLongPressed(int itemPosition) {
		// The first long press starts the mode; later long presses only toggle their item.
		// Returning true marks the press as handled.
		if (actionMode == null) {
			actionMode = ((android.support.v7.app.AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
		}
		updateSelectionTitle(itemPosition);

		return true;
	}

	/**
	 * Toggles the position in the adapter for the current view type, then either ends the mode or
	 * retitles it. For example, with two items selected, tapping one leaves a count of 1 and the
	 * title "1 item(s) selected"; tapping the last one gives 0 and finishes the mode, which runs
	 * onDestroyActionMode.
	 */
	private void updateSelectionTitle(int itemPosition) {
		int selectedItemsCount;
		if(PlayerState.albumViewType == 1) {
			listAdapter.toggleSelection(itemPosition);
			selectedItemsCount = listAdapter.getSelectedCount();
		} else {
			albumAdapter.toggleSelection(itemPosition);
			selectedItemsCount = albumAdapter.getSelectedCount();
		}

		if (selectedItemsCount == 0) {

			actionMode.finish();
		} else {
			actionMode.setTitle(String.valueOf(selectedItemsCount) + " item(s) selected");
			actionMode.invalidate();
		}
	}

	/**
	 * Callback for the selection mode; it reads positions from the active adapter and turns them
	 * into album ids for MediaUtils.
	 */
	private class ActionModeCallback implements ActionMode.Callback {

		private final String tag = ActionModeCallback.class.getSimpleName();

		/**
		 * Filled by getSelectedAlbums on each menu click and read later by DeleteConfirmListener;
		 * onDestroyActionMode does not clear it, so it outlives the mode.
		 */
		public ArrayList<MediaItem> selectedAlbumList;
		public List<Integer> selectedPositions;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MainActivity.actionModeActive = true;
			// Collapses the shared view while selecting. onDestroyActionMode restores it to
			// bottomBarHeight, so these two must stay paired.
			MainActivity.bottomBar.getLayoutParams().height = 0;
			mode.getMenuInflater().inflate(R.menu.multi_choice_options, menu);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Ids are gathered before the switch, so every menu item works on the same snapshot of
			// the selection.
			ArrayList<String> idList = getSelectedAlbums();
			switch (item.getItemId()) {
				case R.id.itemPlay:
					MediaUtils.play(getActivity(), idList, "album", false);
					break;
				case R.id.itemPlayNext:
					MediaUtils.playNext(getActivity(), idList, "album");
					break;
				case R.id.itemShuffle:
					MediaUtils.play(getActivity(), idList, "album", true);
					break;
				case R.id.itemAddQueue:
					MediaUtils.addToQueue(getActivity(), idList, "album");
					break;
				case R.id.itemDelete:
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Confirm Delete");
					builder.setMessage("Are you sure you want to permanently delete the selected albums?");
					builder.setCancelable(true);
					builder.setPositiveButton("Yes", new DeleteConfirmListener(idList));
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
					break;
				case R.id.itemToPlaylist:
					startActivity(MediaUtils.getAddToPlaylistIntent(getActivity(), idList, "album"));
					break;
				case R.id.itemShare:
					startActivity(MediaUtils.getShareIntent(getActivity(), idList, "album"));
					break;
			}
			// Runs for every item, including delete: the mode ends while the dialog is still open,
			// which is why the dialog listener carries its own id list.
			actionMode.finish();
			return true;
		}

		/**
		 * Positions come from the adapter's SparseBooleanArray in ascending order; each is mapped
		 * to an album object for selectedAlbumList and to its album id as a string. The id list is
		 * then reversed, so selected positions 1 and 4 yield the id for 4 first, then the id for
		 * 1.
		 */
		private ArrayList<String> getSelectedAlbums() {
			selectedAlbumList = new ArrayList<>();
			if(PlayerState.albumViewType == 1) {
				selectedPositions = listAdapter.getSelectedItems();
			} else {
				selectedPositions = albumAdapter.getSelectedItems();
			}
			ArrayList<String> idList = new ArrayList<>();

			int noOfSelections = selectedPositions.size();
			for(int i = 0; i < noOfSelections; i++) {
				if(PlayerState.albumViewType == 1) {
					selectedAlbumList.add(listAdapter.albums.get(selectedPositions.get(i)));
				} else {
					selectedAlbumList.add(albumAdapter.albums.get(selectedPositions.get(i)));
				}
				idList.add((albums.get(selectedPositions.get(i))).getAlbumId().toString());
			}

			Collections.reverse(idList);
			return idList;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the selection before nulling actionMode lets the adapter redraw every row
			// that was selected.
			if(PlayerState.albumViewType == 1) {
				listAdapter.clearSelections();
			} else {
				albumAdapter.clearSelections();
			}
			MainActivity.actionModeActive = false;
			actionMode = null;
			MainActivity.bottomBar.getLayoutParams().height = MainActivity.bottomBarHeight;
		}

		/**
		 * For each album id, deletes the audio files of its tracks together with their MediaStore
		 * rows and SongInfoDatabase entries, then removes the album from the active adapter.
		 */
		class DeleteConfirmListener implements DialogInterface.OnClickListener {

			final ArrayList selectedAlbumIds;
			DeleteConfirmListener(ArrayList selectedIds) {

				selectedAlbumIds = selectedIds;
			}
			@Override
			public void onClick(DialogInterface dialog, int which) {

				ContentResolver resolver = getActivity().getApplicationContext().getContentResolver();
				int itemCount = selectedAlbumIds.size();
				for(int index = 0; index < itemCount; index++) {
					String albumId = (String) selectedAlbumIds.get(index);
					// Each row of this cursor is read as one track, with its id in column 0.
					Cursor cursor = CursorFactory.queryItemsByKind(getContext(), Long.parseLong(albumId), "album");
					while (cursor.moveToNext()) {
						Long idInDb = cursor.getLong(0);
						TrackInfo info = MediaUtils.getTrackInfo(idInDb.toString(), getActivity().getApplicationContext());
						// On missing track info the cursor is closed and the whole loop stops:
						// albums handled so far stay removed, later ones are left alone, and the
						// count toast is not shown.
						if(info == null) {
							Toast.makeText(getActivity(), "Sorry..There seems to be a problem with deleting the file.", Toast.LENGTH_SHORT).show();
							MediaUtils.closeCursor(cursor);
							return;
						}
						File file = new File(info.getPath());
						boolean deleted = file.delete();
						// The MediaStore row and the song info are removed only when the file
						// itself was deleted.
						if(deleted) {
							resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
									MediaStore.Audio.Media._ID + " LIKE \"" + idInDb + "\"", null);
							SongInfoDatabase.getInstance(getActivity().getApplicationContext()).deleteSong(idInDb.toString());
						}
					}
					MediaUtils.closeCursor(cursor);
					// The album leaves the adapter even if some of its files could not be deleted;
					// its adapter index is found by object lookup, not by the selected position.
					if(PlayerState.albumViewType == 1) {
						listAdapter.removeItem(listAdapter.albums.indexOf(selectedAlbumList.get(index)));
					} else {
						albumAdapter.removeItem(albumAdapter.albums.indexOf(selectedAlbumList.get(index)));
					}
				}

				// itemCount is the number of albums processed, not the number of files actually
				// deleted.
				Toast.makeText(getActivity(), itemCount + " Albums deleted", Toast.LENGTH_SHORT).show();
				dialog.cancel();
			}
		}
	}
	private ActionModeCallback actionModeCallback = new ActionModeCallback();
	/**
	 * Null whenever no selection mode is running; onItemSelected and onItemLongPressed use it as
	 * that flag.
	 */
	private ActionMode actionMode;


	public void setupRecyclerView(View view) {
		recyclerView = (RecyclerView) view.findViewById(R.id.secondFragRecycler);
		recyclerView.setHasFixedSize(true);
		// List mode zeroes the horizontal margins. Grid mode uses three columns on large or xlarge
		// screens or in any non-portrait orientation, and two otherwise.
		if(PlayerState.albumViewType == 1) {
			ViewGroup.MarginLayoutParams recyclerlp = (ViewGroup.MarginLayoutParams)recyclerView.getLayoutParams();
			recyclerlp.leftMargin=0;
			recyclerlp.rightMargin=0;
			layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
			recyclerView.setLayoutManager(layoutManager);
		} else {
			boolean isTablet = isTablet(getActivity());
			boolean isInLandscape = isLandscape(getActivity());
			if(isTablet || isInLandscape) {
				layoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 3);
			} else {
				layoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 2);
			}
			recyclerView.setLayoutManager(layoutManager);
		}

	}
	public boolean isTablet(Context context) {
		// Masks screenLayout down to its size bits before comparing, since the field packs other
		// flags too.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}
	/**
	 * Any orientation other than portrait, including square or undefined, counts as landscape
	 * here.
	 */
	public boolean isLandscape(Context context) {
		int orientation = context.getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			return false;
		}
		else {
			return true;
		}
	}
	/**
	 * Builds the adapter over the same albums list that loadAlbums filled; the isAdded check keeps
	 * getActivity() from being used after the fragment has been detached.
	 */
	public void setupAdapter() {
		// specify an adapter
		if(isAdded()) {
			if(PlayerState.albumViewType == 1) {
				listAdapter = new AlbumAdapter2(this, albums, getActivity());
				recyclerView.setAdapter(listAdapter);
			} else {
				albumAdapter = new AlbumAdapter(this, albums, getActivity());
				recyclerView.setAdapter(albumAdapter);
			}
			recyclerView.setItemAnimator(new DefaultItemAnimator());
		}

	}



	AlbumAdapter2 listAdapter;
	AlbumAdapter albumAdapter;

	/**
	 * Called only when at least one album was read, after the adapter is set.
	 */
	public void setupFastScroller(View view) {
		// Connect the recycler to the scroller (to let the scroller scroll the list)
		VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) view.findViewById(R.id.second_frag_fast_scroller);
		fastScroller.setVisibility(View.VISIBLE);
		fastScroller.setRecyclerView(recyclerView);

		// Connect the scroll listener (to let the recycler scroll the scroller's handle)
		recyclerView.setOnScrollListener(fastScroller.getOnScrollListener());

		// Connect the section indicator (to show the currently visible section)
		fastScroller.setHandleColor(ThemeSettings.accentColor);
		xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator section_title_indicator = (xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator) view.findViewById(R.id.second_frag_fast_scroller_section_title_indicator);
		section_title_indicator.setVisibility(View.VISIBLE);
		fastScroller.setSectionIndicator(section_title_indicator);
	}

	/**
	 * Scratch values for the current cursor row: readAlbumRow writes them and loadAlbums copies
	 * them into a new MediaItem.
	 */
	String albumName = "";
	String artistName = "";
	String albumArtPath = "";
	Long albumId;
	int songCount;
	String selection = null;
	String[] selectionArgs = null;
	String sortOrder = MediaStore.Audio.Albums.ALBUM + " COLLATE NOCASE ASC";
	String[] projection = { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS , MediaStore.Audio.Albums.ALBUM_ART };
	/**
	 * Set on the background thread and read in onPostExecute on the UI thread.
	 */
	boolean noAlbums = false;

	/**
	 * Runs on the background thread. albumIndex counts only accepted rows, so it serves both as
	 * each MediaItem's position and as the test for whether any album was found; for example, five
	 * rows of which two lack an artist give items 0, 1 and 2.
	 */
	protected Void loadAlbums() {

		int albumIndex = 0;

		Cursor cursor = CursorFactory.queryByCategory(getContext(), "albums");
		if(cursor != null) {
			while (cursor.moveToNext()) {
				if (readAlbumRow(cursor)) {
					albums.add(new MediaItem(albumIndex++, albumId, albumName, artistName, albumArtPath, songCount));
				}
			}
			MediaUtils.closeCursor(cursor);
		}
		if(albumIndex == 0) {
			noAlbums = true;
		}
		return null;
	}
	/**
	 * Copies the row's album columns into the shared fields and returns false for a null album
	 * name or artist, an id of 0 or a song count of 0. The fields keep the row's values either
	 * way, so callers must check the result before using them.
	 */
	public boolean readAlbumRow(Cursor cursor) {
		albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));
        System.out.println("albumName : " + albumName);
		albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
		System.out.println("albumId : " + albumId);
		artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST));
		System.out.println("artistName : " + artistName);
		songCount = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS));
		System.out.println("noOfSongs : " + songCount);
		albumArtPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));
		System.out.println("albumArtPath : " + albumArtPath);

		if(albumName == null || albumId == 0 || artistName == null || songCount == 0) {
			return false;
		}
		return true;
	}
}
