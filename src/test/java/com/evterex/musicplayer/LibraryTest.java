/*
 * Robolectric tests for the library screens: the playlists tab, the folders tab, the song list of
 * one album or playlist (SongsUnderTest), and the add-to-playlist picker (PlayListSelectionTest).
 * They run against the media catalogue set up by Host.install, whose six songs map by id as 1
 * Morning Light, 2 River Road, 3 City Lights, 4 Neon Rain, 5 Last Train and 6 Bell Sample, as the
 * assertions below show. Helpers write playlists straight into the media store, read membership
 * back in play order, and open MainActivity on a given tab. Other helpers read rows after idling
 * the main looper, and drive overflow popups and action modes. setUp resets the static playback,
 * player and theme state that the code under test shares, so each test starts from known values.
 */
package com.evterex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evterex.musicplayer.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playlists tab, Folders tab, songs of a group (SongsUnderTest) and add to playlist (PlayListSelectionTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class LibraryTest {

    Application app;
    /** The scratch folder that holds the catalogue's files (songs 1..6 in catalogue order). */
    File music;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        // The music folder is found through song 1's DATA path, so every folder test depends on
        // Host.install having registered song 1 with a real file.
        music = new File(path(1)).getParentFile();
        // These statics outlive a single activity, so each is reset to a fixed starting value;
        // foldersAboveMusic overrides the two default-folder fields.
        PlaybackState.queueIds = new ArrayList<>();
        PlaybackState.currentPosition = 0;
        PlayerState.isPlaying = false;
        PlayHelperFunctions.mediaPlayer = null;
        PlayerState.shortClipsMillis = 10000;
        PlayerState.defaultFolderDepth = -1;
        PlayerState.defaultFolder = "";
        MainActivity.actionModeActive = false;
        MediaUtils.currentActivity = null;
        ThemeSettings.setTheme(0);
    }

    /**
     * Returns the stored file path of one audio row, or null when no row has that id;
     * deletedSongStaysGoneAfterNavigating uses the null to confirm a song left the media store.
     */
    String path(long songId) {
        try (Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId),
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Inserts a playlist row, takes its id from the returned URI, then adds the songs in the given
     * order through MediaUtils.addToPlaylist; the id feeds songs("Playlist", ...) and members.
     */
    long playlist(String name, long... songIds) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        long id = ContentUris.parseId(app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        MediaUtils.addToPlaylist(app, id, ids(songIds));
        return id;
    }

    /**
     * Reads a playlist's audio ids as strings sorted by PLAY_ORDER, so assertions compare lists
     * such as "1", "3", "4" and catch order changes as well as membership.
     */
    List<String> members(long playlistId) {
        List<String> ids = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER)) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        return ids;
    }

    /**
     * Converts ids to the string form used by queueIds and the intent extras, e.g. ids(5, 1, 3)
     * gives ["5", "1", "3"].
     */
    static ArrayList<String> ids(long... songIds) {
        ArrayList<String> list = new ArrayList<>();
        for (long id : songIds) list.add(String.valueOf(id));
        return list;
    }

    static void idle() {
        // Advances the main looper clock by 100 ms, running posted work and delayed tasks that
        // fall due within that window, so layouts and pager changes settle before views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** MainActivity opened on a tab; returns the tab's fragment. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T tab(int index, Class<T> type) {
        // Every call builds a new MainActivity; in these tests index 3 is the playlists tab and 4
        // the folders tab, switched without smooth scrolling and then idled so the pager attaches
        // the fragment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(index, false);
        idle();
        // Returns the first attached fragment of the requested type, and fails the test if the
        // pager created none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        throw new AssertionError("no " + type);
    }

    static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Reads one text view from every adapter position, so the list must lay out all its rows;
        // findViewHolderForAdapterPosition gives null for off-screen rows, which is why the class
        // runs on the tall h1500dp screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    static View row(RecyclerView list, int position) {
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The popup is never shown; its click listener is called directly with the item looked up by
     * id, so a missing item reaches the listener as null.
     */
    static void overflow(View row, int itemId) {
        row.findViewById(R.id.my_overflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    static ActionMode actionMode(Fragment fragment) throws Exception {
        // getDeclaredField only searches the fragment's own class, so this works only when the
        // concrete fragment declares actionMode; it returns null while no action mode is open.
        Field field = fragment.getClass().getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(fragment);
    }

    SongsUnderTest songs(String kind, Long id, String title) {
        // The "X" extra selects the group kind ("Album" or "Playlist" here), and "id" is a Long
        // extra naming the album or playlist.
        Intent intent = new Intent(app, SongsUnderTest.class).putExtra("X", kind).putExtra("id", id).putExtra("title", title);
        return Robolectric.buildActivity(SongsUnderTest.class, intent).setup().get();
    }

    static RecyclerView list(SongsUnderTest activity) {
        return (RecyclerView) activity.findViewById(R.id.songsUnderRecycler);
    }

    // ---- Playlists tab ----

    @Test
    public void playlistsTabListsBuiltInThenUserPlaylists() {
        playlist("Road Trip", 3, 4);
        PlaylistFragment fragment = tab(3, PlaylistFragment.class);
        // The three built-in rows always come first, so the first user playlist sits at position
        // 3, which later tests rely on.
        assertEquals(Arrays.asList("Recently Added", "Most Played", "Recently Played", "Road Trip"),
                texts(fragment.recyclerView, R.id.playList_name));
    }

    @Test
    public void createPlaylistAddsItToMediaStoreAndList() {
        PlaylistFragment fragment = tab(3, PlaylistFragment.class);
        fragment.rootView.findViewById(R.id.create_new_playlist).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText("Evening");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        try (Cursor c = CursorFactory.queryByCategory(app, "playlists")) {
            assertTrue(c.moveToFirst());
            assertEquals("Evening", c.getString(1));
        }
        // The new playlist appears in the open tab right after the three built-in rows, without
        // rebuilding the activity.
        assertEquals("Evening", texts(fragment.recyclerView, R.id.playList_name).get(3));
    }

    @Test
    public void blankPlaylistNameIsRefused() {
        PlaylistFragment fragment = tab(3, PlaylistFragment.class);
        fragment.rootView.findViewById(R.id.create_new_playlist).performClick();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) first.findViewById(R.id.edittext)).setText("  ");
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("You cannot leave the Playlist Title Empty!", ShadowToast.getTextOfLatestToast());
        // After refusing, a new dialog is shown, so the latest dialog is no longer the first one.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != first);
        try (Cursor c = CursorFactory.queryByCategory(app, "playlists")) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void tapOnUserPlaylistOpensItsSongsAndATapPlaysFromThere() {
        playlist("Road Trip", 5, 1, 3);
        PlaylistFragment fragment = tab(3, PlaylistFragment.class);
        // Row 3 is the only user playlist; the tap queues an activity start that is then built by
        // hand, because Robolectric does not launch started activities itself.
        row(fragment.recyclerView, 3).performClick();
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        SongsUnderTest songs = Robolectric.buildActivity(SongsUnderTest.class, intent).setup().get();
        assertEquals("Road Trip", songs.getTitle().toString());
        // Titles follow the play order 5, 1, 3 that the playlist was built with, not id order.
        assertEquals(Arrays.asList("Last Train", "Morning Light", "City Lights"), texts(list(songs), R.id.playList_name));
        row(list(songs), 1).performClick();
        // Tapping row 1 queues the whole playlist in its own order and makes the tapped row the
        // current position.
        assertEquals(ids(5, 1, 3), PlaybackState.queueIds);
        assertEquals(1, PlaybackState.currentPosition);
    }

    @Test
    public void builtInRowsOpenRecentlyAddedAndMostPlayed() throws Exception {
        PlaylistFragment fragment = tab(3, PlaylistFragment.class);
        row(fragment.recyclerView, 0).performClick();
        Intent recent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        SongsUnderTest songs = Robolectric.buildActivity(SongsUnderTest.class, recent).setup().get();
        assertEquals("Recently Added", songs.getTitle().toString());
        assertEquals("Bell Sample", texts(list(songs), R.id.playList_name).get(0));

        // Clears the static singleton so the getInstance call below does not reuse an instance
        // left by another test.
        Field instance = SongInfoDatabase.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        SongInfo info = new SongInfo();
        info.setSongId(4);
        // Only song 4 (Neon Rain) gets a play count, so Most Played lists just that song.
        info.setCount(3);
        SongInfoDatabase.getInstance(app).saveSong(info);
        row(fragment.recyclerView, 1).performClick();
        songs = Robolectric.buildActivity(SongsUnderTest.class, shadowOf(fragment.getActivity()).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("Neon Rain"), texts(list(songs), R.id.playList_name));
    }

    @Test
    public void actionModeQueuesSelectedPlaylistsButNotBuiltInRows() throws Exception {
        playlist("Road Trip", 2, 6);
        PlaylistFragment fragment = tab(3, PlaylistFragment.class);
        // A long click on a built-in row is not consumed and opens no action mode.
        assertFalse(row(fragment.recyclerView, 1).performLongClick());
        assertNull(actionMode(fragment));
        row(fragment.recyclerView, 3).performLongClick();
        assertTrue(MainActivity.actionModeActive);
        // Pausing and resuming while the action mode is open must keep the bottom bar collapsed to
        // height 0.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(fragment.getActivity());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(fragment.getActivity());
        idle();
        assertEquals(0, MainActivity.bottomBar.getLayoutParams().height);
        // Queuing from the mode's menu adds the selected playlist's songs in play order, ends the
        // mode, and restores the bar to bottomBarHeight.
        actionMode(fragment).getMenu().performIdentifierAction(R.id.itemAddQueue, 0);
        assertEquals(ids(2, 6), PlaybackState.queueIds);
        assertFalse(MainActivity.actionModeActive);
        assertEquals(MainActivity.bottomBarHeight, MainActivity.bottomBar.getLayoutParams().height);
    }

    // ---- Add to playlist ----

    @Test
    public void pickingAPlaylistAddsTheSongsAndCloses() {
        // The playlist already holds song 1; after picking, songs 3 and 4 are appended after it
        // and the toast counts only the two added.
        long id = playlist("Road Trip", 1);
        Intent intent = new Intent(app, PlayListSelectionTest.class).putExtra("selectedIdList", ids(3, 4)).putExtra("songName", "City Lights");
        PlayListSelectionTest picker = Robolectric.buildActivity(PlayListSelectionTest.class, intent).setup().get();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.playlistSelectionRecycler);
        assertEquals(Arrays.asList("Road Trip"), texts(list, R.id.playList_name));
        row(list, 0).performClick();
        assertEquals(Arrays.asList("1", "3", "4"), members(id));
        assertEquals("2 song(s) added to Road Trip", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void pickerCreatesANewPlaylistWithTheSongs() {
        // Here only the selected ids are passed; the picker is then driven through its own
        // create-playlist dialog.
        Intent intent = new Intent(app, PlayListSelectionTest.class).putExtra("selectedIdList", ids(2));
        PlayListSelectionTest picker = Robolectric.buildActivity(PlayListSelectionTest.class, intent).setup().get();
        picker.findViewById(R.id.create_new_playlist).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText("Quiet");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        try (Cursor c = CursorFactory.queryByCategory(app, "playlists")) {
            assertTrue(c.moveToFirst());
            assertEquals("Quiet", c.getString(1));
            // The playlist created from the picker holds just the selected song, and the picker
            // finishes.
            assertEquals(Arrays.asList("2"), members(c.getLong(0)));
        }
        assertTrue(picker.isFinishing());
    }

    // ---- Songs of a group ----

    @Test
    public void albumShowsItsSongs() {
        long album;
        // The album id is looked up by name because the catalogue, not the test, assigns it.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                "album = ?", new String[]{"Night Drive"}, null)) {
            c.moveToFirst();
            album = c.getLong(0);
        }
        SongsUnderTest songs = songs("Album", album, "Night Drive");
        assertEquals("Night Drive", songs.getTitle().toString());
        assertEquals(Arrays.asList("City Lights", "Neon Rain"), texts(list(songs), R.id.playList_name));
    }

    /** Drags a row down by its handle onto another, as a finger would. */
    static void drag(RecyclerView list, int from, int to) {
        View row = row(list, from);
        View handle = row.findViewById(R.id.drag_handle);
        // The touch starts 10 px inside the handle's left edge at the row's vertical centre, and
        // the target lies 5 px past the destination row's centre. With 100 px rows, dragging row 0
        // to row 2 starts at y 50 and ends at 200 + 50 + 5 = 255.
        float x = handle.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        float target = row(list, to).getTop() + row.getHeight() / 2f + 5;
        // Every event carries the same time stamp t.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves go in 10 px steps while not past the target; in the 50 to 255 example that is 21
        // moves, 50 through 250, before the final UP at 255.
        for (float yy = y; yy <= target; yy += 10) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, yy, 0));
            // Called only for its idle side effect, so the drag and layout can catch up between
            // moves.
            row(list, 0);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, target, 0));
        idle();
    }

    @Test
    public void dragReordersThePlaylistInMediaStore() {
        long id = playlist("Road Trip", 1, 2, 3);
        SongsUnderTest songs = songs("Playlist", id, "Road Trip");
        drag(list(songs), 0, 2);
        // Dragging the first of 1, 2, 3 onto the third gives 2, 3, 1, both in the media store's
        // play order and on screen.
        assertEquals(Arrays.asList("2", "3", "1"), members(id));
        assertEquals(Arrays.asList("River Road", "City Lights", "Morning Light"), texts(list(songs), R.id.playList_name));
    }

    @Test
    public void overflowAfterDragEditsTheSongItShows() {
        long id = playlist("Road Trip", 1, 2, 3);
        SongsUnderTest songs = songs("Playlist", id, "Road Trip");
        drag(list(songs), 0, 2);
        // After the drag, row 2 shows song 1, and the edit intent must carry that song's id rather
        // than that of the song first bound at that position.
        overflow(row(list(songs), 2), R.id.cnt_mnu_edit);
        Intent edit = shadowOf(songs).getNextStartedActivity();
        assertEquals(EditInfoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("1", edit.getStringExtra("editSongId"));
        assertSame(songs, MediaUtils.currentActivity);
        list(songs).getAdapter().notifyDataSetChanged(); // rows rebound, as after a scroll
        overflow(row(list(songs), 2), R.id.cnt_mnu_edit);
        // The id still follows the song shown after the rows are rebound.
        assertEquals("1", shadowOf(songs).getNextStartedActivity().getStringExtra("editSongId"));
    }

    @Test
    public void removeFromPlaylistKeepsTheFile() {
        long id = playlist("Road Trip", 1, 2);
        // an album whose id is the playlist's: its "Remove from Playlist" leaves the playlist alone
        SongsUnderTest album = songs("Album", id, "Northern Songs");
        overflow(row(list(album), 0), R.id.cnt_mnu_delete);
        // The album view's remove leaves the playlist with the same id untouched, and the album
        // still lists its three songs.
        assertEquals(Arrays.asList("1", "2"), members(id));
        assertEquals(3, list(album).getAdapter().getItemCount());
        SongsUnderTest songs = songs("Playlist", id, "Road Trip");
        // In the playlist view, removing row 0 drops song 1 from both the media store and the
        // list, while its file stays on disk.
        overflow(row(list(songs), 0), R.id.cnt_mnu_delete);
        assertEquals(Arrays.asList("2"), members(id));
        assertEquals(Arrays.asList("River Road"), texts(list(songs), R.id.playList_name));
        assertTrue(new File(path(1)).exists());
    }

    @Test
    public void setRingtoneFromOverflow() {
        long id = playlist("Road Trip", 4);
        SongsUnderTest songs = songs("Playlist", id, "Road Trip");
        overflow(row(list(songs), 0), R.id.cnt_set_ringtone);
        // The default ringtone becomes the media content URI of the song on the tapped row.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 4),
                RingtoneManager.getActualDefaultRingtoneUri(songs, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareFromOverflowSendsTheFile() {
        long id = playlist("Road Trip", 3);
        SongsUnderTest songs = songs("Playlist", id, "Road Trip");
        overflow(row(list(songs), 0), R.id.cnt_mnu_share);
        // The started activity is a chooser whose EXTRA_INTENT is the send intent; its stream is a
        // file URI built from the song's stored path.
        Intent send = shadowOf(songs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + path(3)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // ---- Folders tab ----

    /** The Folders tab opened (as default folder) in the music folder's parent: one row. */
    FoldersFragment foldersAboveMusic() {
        // The parent path gets a trailing slash, and its depth is the length of the "/" split;
        // "/a/b/" splits into "", "a", "b", giving 3, because the leading empty string counts and
        // trailing ones are dropped.
        String parent = music.getParent() + "/";
        PlayerState.defaultFolder = parent;
        PlayerState.defaultFolderDepth = parent.split("/").length;
        FoldersFragment fragment = tab(4, FoldersFragment.class);
        // Opened there, the tab must show only the music folder, which every folder test then
        // opens or acts on from row 0.
        assertEquals(Arrays.asList(music.getName()), texts(fragment.recyclerView, R.id.folder_name));
        return fragment;
    }

    /**
     * The folder's files in their listed order; by the ids seen below this is songs 6, 3, 5, 1, 4,
     * 2.
     */
    static final List<String> FILES = Arrays.asList("bell_sample.ogg", "city_lights.mp3", "last_train.mp3",
            "morning_light.mp3", "neon_rain.mp3", "river_road.mp3");

    @Test
    public void browseIntoAFolderAndBackUp() {
        FoldersFragment fragment = foldersAboveMusic();
        row(fragment.recyclerView, 0).performClick();
        assertEquals(FILES, texts(fragment.recyclerView, R.id.folder_name));
        // Back is sent as a full down and up pair; it must return to the parent folder rather than
        // finish the activity.
        fragment.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        fragment.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList(music.getName()), texts(fragment.recyclerView, R.id.folder_name));
        assertFalse(fragment.getActivity().isFinishing());
    }

    @Test
    public void setDefaultFolderReopensThere() {
        FoldersFragment fragment = foldersAboveMusic();
        row(fragment.recyclerView, 0).performClick();
        View button = fragment.rootView.findViewById(R.id.set_default_folder);
        button.performClick();
        // Setting the default stores the opened folder with a trailing slash, hides the button and
        // confirms with a toast.
        assertEquals(music.getPath() + "/", PlayerState.defaultFolder);
        assertEquals(View.GONE, button.getVisibility());
        assertEquals("'" + music.getPath() + "/' will be the Default Folder", ShadowToast.getTextOfLatestToast());
        // Pausing must persist the setting: clearing the static and reloading preferences brings
        // it back, and a freshly built tab then opens straight in that folder.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(fragment.getActivity());
        PlayerState.defaultFolder = "";
        MediaUtils.loadPreferences(app);
        assertEquals(music.getPath() + "/", PlayerState.defaultFolder);
        assertEquals(FILES, texts(tab(4, FoldersFragment.class).recyclerView, R.id.folder_name));
    }

    @Test
    public void tapOnASongPlaysTheFolder() {
        FoldersFragment fragment = foldersAboveMusic();
        row(fragment.recyclerView, 0).performClick();
        row(fragment.recyclerView, 2).performClick();
        Intent play = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("Play", play.getStringExtra("do"));
        assertEquals(2, play.getIntExtra("position", -1));
        // The whole folder is passed in file order, 6, 3, 5, 1, 4, 2, with position 2 for the
        // tapped last_train.mp3 (song 5).
        assertEquals(ids(6, 3, 5, 1, 4, 2), play.getStringArrayListExtra("playingList"));
    }

    @Test
    public void folderOverflowPlaysQueuesAndAddsToPlaylist() {
        FoldersFragment fragment = foldersAboveMusic();
        // Play on the folder row queues all six songs and starts playback; Add to Queue then
        // appends six more, keeping duplicates, so the queue reaches 12.
        overflow(row(fragment.recyclerView, 0), R.id.cnt_menu_play);
        assertEquals(6, PlaybackState.queueIds.size());
        assertTrue(PlayerState.isPlaying);
        overflow(row(fragment.recyclerView, 0), R.id.cnt_menu_add_queue);
        assertEquals(12, PlaybackState.queueIds.size());
        overflow(row(fragment.recyclerView, 0), R.id.addToPlaylist);
        Intent pick = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(PlayListSelectionTest.class.getName(), pick.getComponent().getClassName());
        assertEquals(6, pick.getStringArrayListExtra("selectedIdList").size());
    }

    @Test
    public void deletedSongStaysGoneAfterNavigating() {
        FoldersFragment fragment = foldersAboveMusic();
        row(fragment.recyclerView, 0).performClick();
        // Row 1 in the folder is city_lights.mp3 (song 3); confirming the dialog must delete both
        // the file and its media store row.
        overflow(row(fragment.recyclerView, 1), R.id.cnt_mnu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(music, "city_lights.mp3").exists());
        assertNull(path(3));
        // Only a key-up reaches the root view, which takes the list back to the parent folder; the
        // folder's queue and listing must then leave out song 3.
        fragment.rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        overflow(row(fragment.recyclerView, 0), R.id.cnt_menu_add_queue);
        assertFalse(PlaybackState.queueIds.contains("3"));
        row(fragment.recyclerView, 0).performClick();
        assertFalse(texts(fragment.recyclerView, R.id.folder_name).contains("city_lights.mp3"));
    }

    @Test
    public void shareOffersTheFilesAlsoToBluetooth() throws Exception {
        FoldersFragment fragment = foldersAboveMusic();
        overflow(row(fragment.recyclerView, 0), R.id.cnt_mnu_share);
        Intent chooser = shadowOf(fragment.getActivity()).getNextStartedActivity();
        // The first of the chooser's initial intents must carry all six files of the folder.
        Intent bluetooth = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(6, bluetooth.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Sharing from a long-click action mode gives the same six files in both the send intent
        // and the first initial intent, and it also closes the mode.
        row(fragment.recyclerView, 0).performLongClick();
        actionMode(fragment).getMenu().performIdentifierAction(R.id.itemShare, 0);
        chooser = shadowOf(fragment.getActivity()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        bluetooth = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(6, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals(6, bluetooth.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertFalse(MainActivity.actionModeActive);
    }
}
