/*
 * Drives the main screen of the music player under Robolectric: tab lists, row popups,
 * multi-select action modes, delete confirmations, the FAB, the bottom bar and the options menu.
 * setUp resets the song-info database singleton and the static player and playback state. It then
 * stores info for songs 1 to 6, makes AsyncTasks run inline and builds MainActivity, so each test
 * begins from the same catalogue. Helpers switch tabs and idle the looper, open a row's popup or
 * action mode and pick an item, or confirm the latest dialog. Tests then check queues, started
 * intents, MediaStore rows and files, rebuilding the activity whenever they change the album view
 * type.
 */
package com.evterex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evterex.musicplayer.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The main screen: its Albums, Artists and Genres tabs, the FAB, the bottom bar and the options
 * menu. Catalogue songs get ids 1..6: Northern Songs (Anna Berg, Folk) 1, 2, 6; Night Drive (The
 * Wires, Rock) 3, 4; Early Tapes (The Wires, Rock) 5.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Page indices of the view pager, passed to tab() together with the id of the list that page
     * shows.
     */
    static final int ALBUMS = 0, ARTISTS = 1, GENRES = 2;

    /**
     * The screen under test; tests that change a setting read at creation replace it with a
     * freshly built activity.
     */
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.install(RuntimeEnvironment.getApplication());
        // Setting the private sInstance field to null drops any instance an earlier test left
        // behind before song info is saved again.
        Field database = SongInfoDatabase.class.getDeclaredField("sInstance");
        database.setAccessible(true);
        database.set(null, null);
        // Stores a song-info record for each catalogue id 1..6; assertOnlyDeleted later expects
        // exactly the deleted ids to have lost theirs.
        for (long id = 1; id <= 6; id++) {
            SongInfo info = new SongInfo();
            info.setSongId(id);
            SongInfoDatabase.getInstance(RuntimeEnvironment.getApplication()).saveSong(info);
        }
        // Runs AsyncTask work inline on the calling thread, so background loads and deletes have
        // finished before the assertions that follow them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Player and playback state live in static fields shared across tests, so each is reset
        // here and test order does not matter; albumViewType 1 is the plain album list, 2 the
        // grid.
        PlayerState.albumViewType = 1;
        PlayerState.equalizerMode = 0;
        PlayerState.isPlaying = false;
        PlayerState.defaultFolderDepth = -1;
        PlayerState.defaultFolder = "";
        PlayHelperFunctions.mediaPlayer = null;
        PlaybackState.queueIds = new ArrayList<>();
        PlaybackState.currentPosition = 0;
        PlaybackState.currentTitle = null;
        // actionMode() asserts this flag turns true on a long press and false after a pick, so it
        // must start false.
        MainActivity.actionModeActive = false;
        ThemeSettings.setTheme(0);
        // Built last, after all static state is set, since the activity reads that state while it
        // is created.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Moves the pager without animation and idles the main looper, so the page's fragment exists
     * and its list is laid out before the list is looked up by id.
     */
    RecyclerView tab(int position, int listId) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) activity.findViewById(listId);
    }

    /**
     * Reads the given text view of every attached child in display order; only rows laid out on
     * screen are read, not every adapter item.
     */
    static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /**
     * Returns a mutable list, because checkGroupActions extends the queue and the expected list in
     * place.
     */
    static ArrayList<String> ids(String... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }

    /**
     * Returns a sorted copy, used where the app shuffles the queue and only its members can be
     * compared.
     */
    static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    /**
     * Opens the row's overflow popup and calls the popup's item listener directly with the chosen
     * item, the same path a tap on that entry takes.
     */
    void overflow(RecyclerView list, int row, int itemId) {
        list.getChildAt(row).findViewById(R.id.my_overflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** Long-presses the rows, then picks the item of the action mode the fragment started. */
    void actionMode(RecyclerView list, Class<? extends Fragment> tab, int itemId, int... rows) throws Exception {
        // Each long press adds one row to the selection; the first also starts the action mode,
        // which hides the bottom bar by setting its height to 0.
        for (int row : rows) {
            list.getChildAt(row).performLongClick();
        }
        assertTrue(MainActivity.actionModeActive);
        assertEquals(0, MainActivity.bottomBar.getLayoutParams().height);
        Fragment fragment = null;
        // Picks the fragment of the requested tab class among those the activity holds; if several
        // match, the last one wins.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                fragment = f;
            }
        }
        // The fragment keeps its action mode in a private field, read by reflection to check the
        // title and drive its menu; with rows 0 and 1 the title must read "2 item(s) selected".
        Field field = tab.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(fragment);
        assertEquals(rows.length + " item(s) selected", mode.getTitle());
        // Picking an item must end the mode, clear the flag and give the bottom bar back its saved
        // height.
        mode.getMenu().performIdentifierAction(itemId, 0);
        assertFalse(MainActivity.actionModeActive);
        assertEquals(MainActivity.bottomBarHeight, MainActivity.bottomBar.getLayoutParams().height);
    }

    /** Play, play next, queue, add to playlist and share, through a row's popup or the action mode. */
    interface Pick {
        void pick(int itemId) throws Exception;
    }

    /**
     * Runs the five actions on one selection whose songs are given in the order the app gathers
     * them. The queue starts as [9] at position 0. Add to queue appends, so songs [3, 4] give [9,
     * 3, 4]. Play next inserts after the current song, giving [9, 3, 4, 3, 4]. Play then replaces
     * the whole queue with [3, 4] and starts playback.
     */
    void checkGroupActions(Pick pick, boolean popup, List<String> songs) throws Exception {
        PlaybackState.queueIds = ids("9");
        pick.pick(popup ? R.id.cnt_menu_add_queue : R.id.itemAddQueue);
        List<String> expected = ids("9");
        expected.addAll(songs);
        assertEquals(expected, PlaybackState.queueIds);
        pick.pick(popup ? R.id.cnt_menu_play_next : R.id.itemPlayNext);
        expected.addAll(1, songs);
        assertEquals(expected, PlaybackState.queueIds);

        pick.pick(popup ? R.id.cnt_menu_play : R.id.itemPlay);
        assertEquals(songs, PlaybackState.queueIds);
        assertTrue(PlayerState.isPlaying);

        // Add to playlist opens the playlist picker with the selected ids, in the same order,
        // under selectedIdList.
        pick.pick(popup ? R.id.addToPlaylist : R.id.itemToPlaylist);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayListSelectionTest.class.getName(), intent.getComponent().getClassName());
        assertEquals(songs, intent.getStringArrayListExtra("selectedIdList"));

        // Share starts a chooser wrapping an ACTION_SEND_MULTIPLE intent; each stream URI's path
        // must equal the song's MediaStore DATA path, in selection order.
        pick.pick(popup ? R.id.cnt_mnu_share : R.id.itemShare);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<String> paths = new ArrayList<>();
        for (Uri uri : share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            paths.add(uri.getPath());
        }
        List<String> expectedPaths = new ArrayList<>();
        for (String id : songs) {
            expectedPaths.add(path(id));
        }
        assertEquals(expectedPaths, paths);
    }

    /**
     * Looks up the file path MediaStore holds for a song id, or null when the row is gone;
     * assertOnlyDeleted uses this to tell whether a row still exists.
     */
    String path(String songId) {
        Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, "_id = ?", new String[]{songId}, null);
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return path;
    }

    /**
     * Presses the positive button of the most recent dialog, then idles the looper so the work the
     * confirmation posts has run.
     */
    void confirm() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The listed songs have lost their files, MediaStore rows and song info; the others keep them. */
    void assertOnlyDeleted(String... songIds) {
        // Walks each path-to-id entry of the activity's song map and checks three traces together.
        // A listed id must have no file, no MediaStore row and no stored song info; any other id
        // must still have all three.
        List<String> gone = Arrays.asList(songIds);
        for (String path : MainActivity.songIdMap.keySet()) {
            String id = MainActivity.songIdMap.get(path);
            assertEquals(id, !gone.contains(id), new File(path).exists());
            assertEquals(id, !gone.contains(id), path(id) != null);
            assertEquals(id, !gone.contains(id), SongInfoDatabase.getInstance(activity).isSongStored(Long.parseLong(id)));
        }
    }

    @Test
    public void tabsListTheCatalogue() {
        // Albums, artists and genres are listed by name in ascending order. The Wires has two
        // albums over songs 3, 4 and 5 and Anna Berg one album over 1, 2 and 6, so each artist
        // counts three tracks.
        assertEquals(Arrays.asList("Early Tapes", "Night Drive", "Northern Songs"),
                texts(tab(ALBUMS, R.id.secondFragRecycler), R.id.playList_name));
        RecyclerView artists = tab(ARTISTS, R.id.thirdFragRecycler);
        assertEquals(Arrays.asList("Anna Berg", "The Wires"), texts(artists, R.id.playList_name));
        assertEquals(Arrays.asList("1 Albums", "2 Albums"), texts(artists, R.id.artist_no_album));
        assertEquals(Arrays.asList("3 Tracks", "3 Tracks"), texts(artists, R.id.artist_noOfSongs));
        assertEquals(Arrays.asList("Folk", "Rock"), texts(tab(GENRES, R.id.forthFragRecycler), R.id.playList_name));
    }

    @Test
    public void albumsShowAsGridWhenSettingsSayGrid() {
        // Set before building a new activity, since the one from setUp was created with view type
        // 1.
        PlayerState.albumViewType = 2;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView albums = tab(ALBUMS, R.id.secondFragRecycler);
        assertTrue(albums.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(Arrays.asList("Early Tapes", "Night Drive", "Northern Songs"), texts(albums, R.id.album_name));
        // Grid cells also show each album's artist, in the same order as the names.
        assertEquals(Arrays.asList("The Wires", "The Wires", "Anna Berg"), texts(albums, R.id.album_artist));
    }

    @Test
    public void tapOpensTheGroupsSongs() {
        // Night Drive, The Wires and Rock all have id 2.
        String[][] expected = {{"Album", "Night Drive"}, {"Artist", "The Wires"}, {"Genre", "Rock"}};
        // Row 1 of every tab is the Night Drive, The Wires or Rock group; a tap must start the
        // songs screen with the group kind under X, its name as title and its id.
        int[] lists = {R.id.secondFragRecycler, R.id.thirdFragRecycler, R.id.forthFragRecycler};
        for (int t = 0; t < 3; t++) {
            tab(t, lists[t]).getChildAt(1).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(SongsUnderTest.class.getName(), intent.getComponent().getClassName());
            assertEquals(expected[t][0], intent.getStringExtra("X"));
            assertEquals(expected[t][1], intent.getStringExtra("title"));
            assertEquals(2L, intent.getLongExtra("id", -1));
        }
    }

    @Test
    public void overflowActionsReachTheirResults() throws Exception {
        PlayerState.albumViewType = 2;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView grid = tab(ALBUMS, R.id.secondFragRecycler);
        // Grid row 1 is Night Drive, whose songs are 3 and 4.
        checkGroupActions(id -> overflow(grid, 1, id), true, ids("3", "4"));
        // Edit on an album opens the edit screen with its name and an id that MediaUtils still
        // resolves to the album's songs 3 and 4.
        overflow(grid, 1, R.id.cnt_mnu_edit);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditInfoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Night Drive", edit.getStringExtra("editAlbumName"));
        assertEquals(Arrays.asList("3", "4"), MediaUtils.getSongIds(activity, edit.getLongExtra("editAlbumId", -1), "album"));

        // Back in list view, album row 0 (Early Tapes) holds song 5, artist row 0 (Anna Berg)
        // songs 6, 1 and 2 in that gathered order, and genre row 1 (Rock) songs 3, 4 and 5.
        PlayerState.albumViewType = 1;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView albums = tab(ALBUMS, R.id.secondFragRecycler);
        checkGroupActions(id -> overflow(albums, 0, id), true, ids("5"));
        final RecyclerView artists = tab(ARTISTS, R.id.thirdFragRecycler);
        checkGroupActions(id -> overflow(artists, 0, id), true, ids("6", "1", "2"));
        final RecyclerView genres = tab(GENRES, R.id.forthFragRecycler);
        checkGroupActions(id -> overflow(genres, 1, id), true, ids("3", "4", "5"));
    }

    /**
     * Edit on a genre or artist row opens a dialog with a text field instead of the edit screen;
     * the new name is typed there and confirmed.
     */
    void rename(RecyclerView list, int row, String name) {
        overflow(list, row, R.id.cnt_mnu_edit);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edittext)).setText(name);
        confirm();
    }

    @Test
    public void editRenamesGenreAndArtist() {
        rename(tab(GENRES, R.id.forthFragRecycler), 0, "Acoustic");
        // Sorted by name, Acoustic comes before Rock, so the first row shows whether Folk was
        // renamed.
        Cursor c = activity.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres.NAME}, null, null, "name");
        c.moveToFirst();
        assertEquals("Acoustic", c.getString(0));
        c.close();

        // A fresh activity makes the artist list reload after the genre change; row 1 is The
        // Wires, and song 5 is one of its songs, so its MediaStore artist must now read Wires.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        rename(tab(ARTISTS, R.id.thirdFragRecycler), 1, "Wires");
        c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.ARTIST}, "_id = ?", new String[]{"5"}, null);
        c.moveToFirst();
        assertEquals("Wires", c.getString(0));
        c.close();
    }

    @Test
    public void overflowDeleteRemovesFilesRowsAndTheListRow() {
        // Deletions accumulate across the three steps, so each check lists every song gone so far;
        // deleting Night Drive removes 3 and 4 and leaves two albums.
        RecyclerView albums = tab(ALBUMS, R.id.secondFragRecycler);
        overflow(albums, 1, R.id.cnt_mnu_delete);
        confirm();
        assertOnlyDeleted("3", "4");
        assertEquals(2, albums.getAdapter().getItemCount());

        // Genre row 0 is Folk, which adds 1, 2 and 6 to the deleted songs and leaves only Rock.
        RecyclerView genres = tab(GENRES, R.id.forthFragRecycler);
        overflow(genres, 0, R.id.cnt_mnu_delete);
        confirm();
        assertOnlyDeleted("1", "2", "3", "4", "6");
        assertEquals(1, genres.getAdapter().getItemCount());

        // Artist row 1, The Wires, has only song 5 left, so after this every song is gone and one
        // artist row remains.
        RecyclerView artists = tab(ARTISTS, R.id.thirdFragRecycler);
        overflow(artists, 1, R.id.cnt_mnu_delete);
        confirm();
        assertOnlyDeleted("1", "2", "3", "4", "5", "6");
        assertEquals(1, artists.getAdapter().getItemCount());
    }

    @Test
    public void gridOverflowDeleteRemovesTheAlbum() {
        // In grid view row 0 is Early Tapes, whose only song is 5.
        PlayerState.albumViewType = 2;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = tab(ALBUMS, R.id.secondFragRecycler);
        overflow(grid, 0, R.id.cnt_mnu_delete);
        confirm();
        assertOnlyDeleted("5");
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void actionModeActionsReachTheirResults() throws Exception {
        // Each pick long-presses the rows again, because the previous pick ended the action mode.
        final RecyclerView albums = tab(ALBUMS, R.id.secondFragRecycler);
        // Selections come back from the highest row down.
        checkGroupActions(id -> actionMode(albums, AlbumFragment.class, id, 0, 1), false, ids("3", "4", "5"));
        // Shuffle over Early Tapes and Northern Songs queues songs 5, 1, 2 and 6 in random order,
        // so only the sorted members are compared.
        actionMode(albums, AlbumFragment.class, R.id.itemShuffle, 0, 2);
        assertEquals(Arrays.asList("1", "2", "5", "6"), sorted(PlaybackState.queueIds));

        final RecyclerView artists = tab(ARTISTS, R.id.thirdFragRecycler);
        // Rows 0 and 1 are Anna Berg and The Wires; with the highest row first, The Wires' songs
        // 3, 5 and 4 come before Anna Berg's 6, 1 and 2.
        checkGroupActions(id -> actionMode(artists, ArtistFragment.class, id, 0, 1), false,
                ids("3", "5", "4", "6", "1", "2"));
        final RecyclerView genres = tab(GENRES, R.id.forthFragRecycler);
        checkGroupActions(id -> actionMode(genres, GenreFragment.class, id, 1), false, ids("3", "4", "5"));
    }

    @Test
    public void actionModeDeleteRemovesFilesAndRows() throws Exception {
        RecyclerView albums = tab(ALBUMS, R.id.secondFragRecycler);
        // Rows 0 and 1 are Early Tapes and Night Drive, which removes songs 5, 3 and 4 and leaves
        // Northern Songs.
        actionMode(albums, AlbumFragment.class, R.id.itemDelete, 0, 1);
        confirm();
        assertOnlyDeleted("3", "4", "5");
        assertEquals(1, albums.getAdapter().getItemCount());

        RecyclerView genres = tab(GENRES, R.id.forthFragRecycler);
        // Genre row 0 is Folk; Rock's songs are already gone, so deleting Folk's leaves no song.
        actionMode(genres, GenreFragment.class, R.id.itemDelete, 0);
        confirm();
        assertOnlyDeleted("1", "2", "3", "4", "5", "6");
    }

    @Test
    public void artistActionModeDeleteRemovesTheArtistsSongs() throws Exception {
        RecyclerView artists = tab(ARTISTS, R.id.thirdFragRecycler);
        // Artist row 0 is Anna Berg, with songs 1, 2 and 6; the list then shows The Wires alone.
        actionMode(artists, ArtistFragment.class, R.id.itemDelete, 0);
        confirm();
        assertOnlyDeleted("1", "2", "6");
        assertEquals(Arrays.asList("The Wires"), texts(artists, R.id.playList_name));
    }

    @Test
    public void fabPlaysEverySongShuffledAndBottomBarFollows() {
        // The activity maps each song's file path to its id, one entry per catalogue song.
        assertEquals(6, MainActivity.songIdMap.size());
        assertEquals("1", MainActivity.songIdMap.get(path("1")));
        // The FAB queues every song in random order and starts playback, and the bottom bar shows
        // the current title.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6"), sorted(PlaybackState.queueIds));
        assertTrue(PlayerState.isPlaying);
        TextView title = (TextView) activity.findViewById(R.id.bottom_bar_title);
        assertNotNull(PlaybackState.currentTitle);
        assertEquals(PlaybackState.currentTitle, title.getText().toString());

        // After a skip, idling lets the bottom bar catch up with the new title.
        PlayHelperFunctions.playNext(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackState.currentTitle, title.getText().toString());

        // Clearing the started services first makes the next one seen here the service the pause
        // click started.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        activity.findViewById(R.id.bottom_bar_play_pause).performClick();
        assertFalse(PlayerState.isPlaying);
        assertFalse(PlayHelperFunctions.mediaPlayer.isPlaying());
        assertEquals(LockScreenNotification.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The icon switches to the play drawable only after posted work has run on the looper.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView button = (ImageView) activity.findViewById(R.id.bottom_bar_play_pause);
        assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.bottom_bar_play_pause).performClick();
        assertTrue(PlayHelperFunctions.mediaPlayer.isPlaying());

        // A tap on the bottom bar opens the now-playing screen.
        MainActivity.bottomBar.performClick();
        assertEquals(PlayActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startAsksForStoragePermissions() {
        // Launch must have requested exactly the storage permissions AlbumArtHelper lists, in the
        // same order.
        assertEquals(Arrays.asList(AlbumArtHelper.storagePermissions),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    /**
     * Clicks an options menu item, asserting that it was handled, and returns the activity it
     * started.
     */
    Intent menu(int itemId) {
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void optionsMenuOpensTheOtherScreens() {
        Intent search = menu(R.id.action_search);
        assertEquals(SearchResultTestActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("general", search.getStringExtra("reason"));
        assertEquals(NowPlayingListTest.class.getName(), menu(R.id.action_now_playing).getComponent().getClassName());
        assertEquals(CutterListActivity.class.getName(), menu(R.id.action_cutter).getComponent().getClassName());
        assertEquals(EqualizerSettings.class.getName(), menu(R.id.action_equalizer).getComponent().getClassName());
        // With equalizer mode 1 the menu opens the system effects panel instead of the app's
        // equalizer screen. The FAB starts playback first because the panel intent carries the
        // media player's audio session id, and the player is null after setUp.
        PlayerState.equalizerMode = 1;
        activity.findViewById(R.id.fab).performClick();
        Intent panel = menu(R.id.action_equalizer);
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, panel.getAction());
        assertEquals(activity.getPackageName(), panel.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME));
        assertEquals(PlayHelperFunctions.mediaPlayer.getAudioSessionId(), panel.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
        assertEquals(SettingsMainActivity.class.getName(), menu(R.id.action_settings).getComponent().getClassName());
    }
}
