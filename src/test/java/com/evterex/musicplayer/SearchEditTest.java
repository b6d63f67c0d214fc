/*
 * Drives the search results screen and the tag editor the way a user would, then checks the
 * results against the media provider that Host.install fills from the catalogue. Each test builds
 * its screens with the helpers at the bottom and runs the main looper with idle() after each
 * action, so posted work has finished before anything is asserted. Rows are read by laying the
 * RecyclerView out at a fixed size and collecting each child's text. Saved tags are read back from
 * the provider by song id, and genres are resolved through a second lookup in the genres table.
 */
package com.evterex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evterex.musicplayer.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Search (SearchResultTestActivity with SectionedMediaAdapter) and the tag editor (EditInfoActivity),
 * driven through their screens. Songs 1..6 are the sample catalogue's lines; "er" matches the album
 * Northern Songs (id 1), the artist Anna Berg and her three songs: Bell Sample (6, an .ogg), Morning
 * Light (1) and River Road (2). Night Drive (album 2) holds City Lights (3) and Neon Rain (4), genre Rock.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchEditTest {
    private Application app;
    /**
     * Controller of the search screen that the last call to search(...) built; it is replaced on
     * each call.
     */
    private ActivityController<SearchResultTestActivity> search;

    @Before
    public void setUp() {
        // Host.install registers the media provider, copies the catalogue's files to the Music
        // folder so that tests may delete them, and grants the storage permissions.
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        // Static playback, selection and theme state is reset here so that each test starts the
        // same way, whatever an earlier test left behind.
        PlaybackState.queueIds = new ArrayList<>();
        PlaybackState.currentPosition = 0;
        PlayHelperFunctions.mediaPlayer = null;
        PlayerState.isPlaying = false;
        MainActivity.actionModeActive = false;
        MediaUtils.currentActivity = null;
        ThemeSettings.setTheme(0);
    }

    @Test
    public void searchListsAlbumsArtistsAndTracksAndNothingForOneLetter() {
        SearchResultTestActivity activity = search("general", "e");
        // A one-letter query leaves the list with no adapter at all, rather than an empty one.
        assertNull(list(activity).getAdapter());

        type(activity, "er");
        assertEquals(Arrays.asList("ALBUMS", "Northern Songs", "ARTISTS", "Anna Berg",
                "TRACKS", "Bell Sample", "Morning Light", "River Road"), rows(activity));
    }

    @Test
    public void trackTapPlaysTheResultsFromIt() {
        SearchResultTestActivity activity = search("general", "er");
        row(activity, "Morning Light").performClick();

        // The queue holds the track results in their displayed order: Bell Sample (6), Morning
        // Light (1), River Road (2). Tapping Morning Light, the second of these, gives position 1.
        assertEquals(Arrays.asList("6", "1", "2"), PlaybackState.queueIds);
        assertEquals(1, PlaybackState.currentPosition);
        assertEquals("Morning Light", PlaybackState.currentTitle);
        assertTrue(PlayerState.isPlaying);
    }

    @Test
    public void deletingATrackRemovesItAndTheResultsShowWhatIsLeft() {
        SearchResultTestActivity activity = search("general", "er");
        // The path is read before the delete, because afterwards the song's row is gone and
        // path(6) returns null.
        String path = path(6);
        menu(row(activity, "Bell Sample"), R.id.cnt_mnu_delete);
        confirm();

        assertFalse(new File(path).exists());
        assertNull(path(6));
        assertEquals(Arrays.asList("ALBUMS", "Northern Songs", "ARTISTS", "Anna Berg",
                "TRACKS", "Morning Light", "River Road"), rows(activity));
        // Tapping a track after the delete queues only "1" and "2", which shows that the adapter's
        // track list shrank and not just the rows on screen.
        row(activity, "River Road").performClick();
        assertEquals(Arrays.asList("1", "2"), PlaybackState.queueIds);
        assertEquals("River Road", PlaybackState.currentTitle);
    }

    @Test
    public void deletingTheOnlyAlbumDropsItsHeaderAndLaterRowsKeepTheirPlaces() {
        SearchResultTestActivity activity = search("general", "er");
        menu(row(activity, "Northern Songs"), R.id.cnt_mnu_delete);
        confirm();

        // Deleting an album removes its songs, so song 1 has no provider row left.
        assertNull(path(1));
        List<String> rows = rows(activity);
        assertEquals(Arrays.asList("ARTISTS", "Anna Berg", "TRACKS"), rows.subList(0, 3));
        // The 4000-pixel layout in rows() is tall enough for every item to get a child view, so
        // the number of laid-out rows must equal the adapter's count.
        assertEquals(list(activity).getAdapter().getItemCount(), rows.size());
    }

    @Test
    public void cutterSearchListsTracksOnlyAndATapOpensTheCutter() {
        SearchResultTestActivity activity = search("cutter", "er");
        assertEquals(Arrays.asList("TRACKS", "Bell Sample", "Morning Light", "River Road"), rows(activity));

        row(activity, "Bell Sample").performClick();
        // Bell Sample is the .ogg file, so tapping it shows this toast and starts no activity.
        assertEquals("Sorry! This file format is not supported to cut.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        row(activity, "Morning Light").performClick();
        Intent cutter = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), cutter.getComponent().getClassName());
        // The cutter receives the file path stored in the song's DATA column.
        assertEquals(path(1), cutter.getStringExtra("path"));
    }

    @Test
    public void editorSavesATracksTagsAndPickedArt() {
        SearchResultTestActivity caller = search("general", "City");
        menu(row(caller, "City Lights"), R.id.cnt_mnu_edit);
        // The editor is built from the intent that the search screen started, so it carries
        // whatever extras the edit action put there.
        EditInfoActivity editor = editor(shadowOf(caller).getNextStartedActivity());
        assertEquals("City Lights", text(editor, R.id.edittext_title));
        assertEquals("Night Drive", text(editor, R.id.edittext_album));
        assertEquals("The Wires", text(editor, R.id.edittext_artist));
        assertEquals("Rock", text(editor, R.id.edittext_genre));

        editor.findViewById(R.id.inner_edit_album_art).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A real image file is registered in the images provider, and its content URI is returned
        // as the picker's result, as a gallery pick would return it.
        String art = new File("src/main/res/drawable/music_default.png").getAbsolutePath();
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DATA, art);
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        ((EditText) editor.findViewById(R.id.edittext_title)).setText("City Nights");
        ((EditText) editor.findViewById(R.id.edittext_artist)).setText("Wires");
        ((EditText) editor.findViewById(R.id.edittext_genre)).setText("Rock and Roll");
        shadowOf(editor).clickMenuItem(R.id.done_edit_info);
        // Saving may post work to the main looper, so the looper is run before the provider is
        // queried.
        idle();

        assertEquals("City Nights", column(3, MediaStore.Audio.Media.TITLE));
        assertEquals("Wires", column(3, MediaStore.Audio.Media.ARTIST));
        // The album field was left alone, so the album name must stay unchanged while title,
        // artist and genre change.
        assertEquals("Night Drive", column(3, MediaStore.Audio.Media.ALBUM));
        assertEquals("Rock and Roll", genreOf(3));
        // The picked art is looked up through the song's album id, so it applies to the whole
        // album.
        assertEquals(art, MediaUtils.getAlbumArtPath(column(3, MediaStore.Audio.Media.ALBUM_ID), app));
        assertTrue(editor.isFinishing());
        assertNotSame(caller, search.get());
    }

    @Test
    public void editorRenamesAnAlbumForAllItsTracks() {
        SearchResultTestActivity caller = search("general", "Night");
        menu(row(caller, "Night Drive"), R.id.cnt_mnu_edit);
        EditInfoActivity editor = editor(shadowOf(caller).getNextStartedActivity());
        // When the editor is opened from an album row, the title field is hidden and only
        // album-level fields are edited.
        assertEquals(View.GONE, editor.findViewById(R.id.edittext_title).getVisibility());

        ((EditText) editor.findViewById(R.id.edittext_album)).setText("Night Ride");
        shadowOf(editor).clickMenuItem(R.id.done_edit_info);
        idle();

        assertEquals("Night Ride", column(3, MediaStore.Audio.Media.ALBUM));
        assertEquals("Night Ride", column(4, MediaStore.Audio.Media.ALBUM));
        // Song 5 belongs to another album and must keep its name.
        assertEquals("Early Tapes", column(5, MediaStore.Audio.Media.ALBUM));
        assertTrue(editor.isFinishing());
        assertNotSame(caller, search.get());
    }

    @Test
    public void editorMovesOnlyTheEditedTrackToAnotherAlbum() {
        // The album id is captured before the edit, so the test can show afterwards that song 4
        // did not follow song 3.
        String nightDrive = column(4, MediaStore.Audio.Media.ALBUM_ID);
        // The editor is opened directly with the song id passed as a string extra, without going
        // through the search screen.
        EditInfoActivity editor = editor(new Intent(app, EditInfoActivity.class).putExtra("editSongId", "3"));
        ((EditText) editor.findViewById(R.id.edittext_album)).setText("Early Tapes");
        shadowOf(editor).clickMenuItem(R.id.done_edit_info);
        idle();

        // Typing an existing album's name joins that album, so song 3 takes song 5's album id
        // instead of getting a new one.
        assertEquals(column(5, MediaStore.Audio.Media.ALBUM_ID), column(3, MediaStore.Audio.Media.ALBUM_ID));
        assertEquals(nightDrive, column(4, MediaStore.Audio.Media.ALBUM_ID));
    }

    @Test
    public void editorRefusesAnEmptyTitle() {
        EditInfoActivity editor = editor(new Intent(app, EditInfoActivity.class).putExtra("editSongId", "1"));
        ((EditText) editor.findViewById(R.id.edittext_title)).setText("  ");
        shadowOf(editor).clickMenuItem(R.id.done_edit_info);

        assertEquals("You cannot leave the Track Title Empty!", ShadowToast.getTextOfLatestToast());
        // A refused save keeps the editor open and writes nothing, so song 1 keeps its title.
        assertFalse(editor.isFinishing());
        assertEquals("Morning Light", column(1, MediaStore.Audio.Media.TITLE));
    }

    // helpers

    private SearchResultTestActivity search(String reason, String query) {
        // setup() takes the activity through create, start and resume; the "reason" extra chooses
        // between the general and the cutter search.
        search = Robolectric.buildActivity(SearchResultTestActivity.class,
                new Intent(app, SearchResultTestActivity.class).putExtra("reason", reason)).setup();
        // The looper is run before typing, so that the screen's first load cannot overwrite the
        // query's results.
        idle();
        type(search.get(), query);
        return search.get();
    }

    /** Types the query into the toolbar's SearchView and submits it. */
    private void type(SearchResultTestActivity activity, String query) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(query, true);
        idle();
    }

    private EditInfoActivity editor(Intent intent) {
        EditInfoActivity editor = Robolectric.buildActivity(EditInfoActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    private static void idle() {
        // Runs every main-looper task due within the next second, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.search_result_recycler);
    }

    /** Lays the results out and returns each row's heading or name, top to bottom. */
    private static List<String> rows(Activity activity) {
        RecyclerView list = list(activity);
        // The second measure and layout, after idling, pick up any work that the first pass
        // posted, so the children reflect the settled adapter.
        for (int pass = 0; pass < 2; pass++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            idle();
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Section headings are bare TextViews, while item rows keep their name in a child
            // view.
            TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.playList_name);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    private static View row(Activity activity, String name) {
        List<String> rows = rows(activity);
        assertTrue(name + " in " + rows, rows.contains(name));
        // Rows are collected from the children in order, so a row's index in the list is also its
        // child index.
        return list(activity).getChildAt(rows.indexOf(name));
    }

    /** Opens the row's overflow menu and picks the item. */
    private static void menu(View row, int itemId) {
        row.findViewById(R.id.my_overflow).performClick();
        // The listener is called with the found item directly, as a tap on that menu entry would
        // call it.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    private static void confirm() {
        // Presses the positive button of the most recently shown dialog; the test fails if none
        // was shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String column(long songId, String column) {
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{column}, MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(songId)}, null)) {
            // Returns null when no song has this id, for example after a delete. The
            // try-with-resources statement closes the cursor on every path.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String path(long songId) {
        return column(songId, MediaStore.Audio.Media.DATA);
    }

    private String genreOf(long songId) {
        // The genre name takes two lookups: first the song's GENRE_ID, then the matching row in
        // the genres table.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres.NAME}, MediaStore.Audio.Genres._ID + " = ?",
                new String[]{column(songId, MediaStore.Audio.Media.GENRE_ID)}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
