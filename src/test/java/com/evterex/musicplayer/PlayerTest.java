/*
 * Exercises the player through everything that drives it: the now-playing and queue screens,
 * media-button broadcasts, the lock-screen notification service, the foreground check service and
 * the home-screen widget. setUp clears the song-info database singleton, installs the host and
 * resets the static queue, player and equalizer state, so every test starts with an empty queue
 * and no player. Most tests begin with startPlaying, which launches PlayActivity with a list and a
 * start index. Helpers then run the main looper forward in simulated time, drain started services,
 * fire pending intents or broadcast key presses. Each test finally checks the shared static state.
 */
package com.evterex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.evterex.musicplayer.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player (PlayHelperFunctions) as the app drives it: the now-playing screen, the queue screen,
 * media buttons, the notification and the widget. Songs 1..6 are the sample catalogue's lines.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The Robolectric application, used as the context and to inspect started services and
     * broadcasts.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulling the private singleton field keeps play counts and the most-played and
        // recently-played lists of an earlier test out of this one.
        Field database = SongInfoDatabase.class.getDeclaredField("sInstance");
        database.setAccessible(true);
        database.set(null, null);
        Host.install(app);
        PlaybackState.queueIds = new ArrayList<>();
        PlaybackState.currentPosition = 0;
        PlayHelperFunctions.mediaPlayer = null;
        // PlayHelperFunctions keeps its context, player and service flag in static fields; here
        // they point at this test's application, with no player and no running service.
        PlayHelperFunctions.context = app;
        PlayHelperFunctions.isServiceRunning = false;
        PlayerState.isPlaying = false;
        PlayerState.lastClickTime = 0;
        PlayerState.screenOn = false;
        PlayerState.equalizerMode = 0;
        EqualizerState.enabled = false;
        PlayActivity.albumArtChanged = false;
    }

    /**
     * Launches PlayActivity the way the app asks for playback: do=Play, the index to start at and
     * the list of song ids. setup() takes it through create, start and resume, so playback has
     * begun when it returns.
     */
    private ActivityController<PlayActivity> startPlaying(int position, String... ids) {
        Intent intent = new Intent(app, PlayActivity.class).putExtra("do", "Play").putExtra("position", position)
                .putStringArrayListExtra("playingList", new ArrayList<>(Arrays.asList(ids)));
        return Robolectric.buildActivity(PlayActivity.class, intent).setup();
    }

    /**
     * Advances the main looper's clock by the given time and runs whatever falls due; idle(0) runs
     * only the tasks already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Drains the queue of services started since the last call and returns short class names such
     * as .LockScreenNotification. Calling it only to empty the queue makes later checks see new
     * starts alone.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            names.add(intent.getComponent().getShortClassName());
        }
        return names;
    }

    /**
     * Fires the pending intent and then runs the work it posted, so its effect is visible at once.
     */
    private void send(PendingIntent intent) throws Exception {
        intent.send();
        idle(0);
    }

    /**
     * Delivers a key-down media button broadcast, as a headset or remote would, then runs the
     * posted work.
     */
    private void pressKey(int keyCode) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        idle(0);
    }

    @Test
    public void playingAListSetsTheQueueAndRecordsEachStart() {
        // Start index 1 plays song 2, River Road from Northern Songs.
        startPlaying(1, "1", "2", "3");

        assertEquals(Arrays.asList("1", "2", "3"), PlaybackState.queueIds);
        assertEquals("River Road", PlaybackState.currentTitle);
        assertEquals("Northern Songs", PlaybackState.currentAlbum);
        assertTrue(PlayerState.isPlaying);
        assertTrue(PlayHelperFunctions.mediaPlayer.isPlaying());
        List<String> services = startedServices();
        assertTrue(services.toString(), services.contains(".CheckForegroundService"));
        assertTrue(services.contains(".LockScreenNotification"));
        // The first broadcast asks the widget to redraw.
        assertEquals("updateWidgetLayout", shadowOf(app).getBroadcastIntents().get(0).getAction());
        SongInfoDatabase database = SongInfoDatabase.getInstance(app);
        // Starting song 2 counts one play in its stored info.
        assertEquals(1, database.loadSong(2).getCount());

        // Next then previous comes back to song 2, a second start, so its count becomes 2 and it
        // heads both the most-played and recently-played lists.
        PlayHelperFunctions.playNext(app);
        PlayHelperFunctions.playPrevious(app);
        assertEquals(2, database.loadSong(2).getCount());
        assertEquals("2", database.getSongIdStrings("MostPlayed").get(0));
        assertEquals("2", database.getSongIdStrings("RecentlyPlayed").get(0));
    }

    @Test
    public void nextPreviousAndTheSongEndWrapAroundTheQueue() {
        // Starting at the last index, next wraps to 0, and previous from 0 wraps back to the last
        // song.
        startPlaying(2, "1", "2", "3");

        PlayHelperFunctions.playNext(app);
        assertEquals(0, PlaybackState.currentPosition);
        assertEquals("Morning Light", PlaybackState.currentTitle);
        PlayHelperFunctions.playPrevious(app);
        assertEquals("City Lights", PlaybackState.currentTitle);

        // Idling just past 40 seconds lets City Lights run to its end; completion then wraps to
        // Morning Light and keeps playing.
        idle(40000 + 100);
        assertEquals("Morning Light", PlaybackState.currentTitle);
        assertTrue(PlayHelperFunctions.mediaPlayer.isPlaying());
    }

    @Test
    public void mediaButtonsToggleSkipAndSetThePlayState() {
        startPlaying(0, "1", "2", "3");

        // A single hook press acts only after a delay: right after it playback is unchanged, and
        // 600 ms later it has toggled to paused.
        pressKey(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(PlayerState.isPlaying);
        idle(600);
        assertFalse(PlayerState.isPlaying);

        // Resetting lastClickTime keeps the next presses from joining the earlier sequence. Two
        // quick presses skip from Morning Light to River Road; three, below, go back to Morning
        // Light.
        PlayerState.lastClickTime = 0;
        pressKey(KeyEvent.KEYCODE_HEADSETHOOK);
        pressKey(KeyEvent.KEYCODE_HEADSETHOOK);
        idle(600);
        assertEquals("River Road", PlaybackState.currentTitle);

        PlayerState.lastClickTime = 0;
        pressKey(KeyEvent.KEYCODE_HEADSETHOOK);
        pressKey(KeyEvent.KEYCODE_HEADSETHOOK);
        pressKey(KeyEvent.KEYCODE_HEADSETHOOK);
        idle(600);
        assertEquals("Morning Light", PlaybackState.currentTitle);

        // The explicit pause and play keys set the state rather than toggle it, so pressing either
        // twice leaves it paused or playing.
        pressKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        pressKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(PlayerState.isPlaying);
        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(PlayHelperFunctions.mediaPlayer.isPlaying());
        pressKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("River Road", PlaybackState.currentTitle);
    }

    @Test
    public void notificationShowsTheSongAndItsActionsReachThePlayer() throws Exception {
        startPlaying(0, "1", "2");
        // Creating and starting the notification service posts the notification for the playing
        // song.
        Robolectric.buildService(LockScreenNotification.class).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Morning Light", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Northern Songs", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Action 2 is next, action 0 is previous and action 1 is play/pause.
        send(notification.actions[2].actionIntent);
        assertEquals("River Road", PlaybackState.currentTitle);
        send(notification.actions[0].actionIntent);
        assertEquals("Morning Light", PlaybackState.currentTitle);
        send(notification.actions[1].actionIntent);
        assertFalse(PlayerState.isPlaying);

        // The content intent opens the main screen.
        send(notification.contentIntent);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // Empties the started-service queue, so the final check sees only starts caused by the
        // delete intent.
        startedServices();
        // Dismissing the notification must stop its service, clear the running flag and the
        // notification, and start no service again.
        send(notification.deleteIntent);
        assertFalse(PlayHelperFunctions.isServiceRunning);
        assertEquals(0, shadowOf(manager).size());
        assertEquals(LockScreenNotification.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(startedServices().isEmpty());
    }

    @Test
    public void foregroundCheckEndsWithItsService() {
        // Plays behind a locked keyguard; destroying the check service right after its start must
        // leave nothing started even 500 ms later.
        PlayerState.isPlaying = true;
        shadowOf(app.getSystemService(KeyguardManager.class)).setInRestrictedInputMode(true);
        Robolectric.buildService(CheckForegroundService.class).create().startCommand(0, 1).destroy();
        idle(500);

        assertTrue(startedServices().isEmpty());
    }

    /**
     * Robolectric's widget manager applies updates by widget id only; MyWidgetProvider updates by
     * provider, which Android applies to each of the provider's widgets.
     */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetManagerByProvider extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Applies a provider-wide update to every widget id registered for that provider.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = ShadowWidgetManagerByProvider.class)
    public void widgetShowsTheSongAndItsButtonsKeepWorkingAfterARedraw() {
        // Runs AsyncTask work inline so updates finish before the widget views are read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        startPlaying(0, "3", "4");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // as a launcher that inflates each update afresh (e.g. after a restart)
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Adds one big-layout widget; idling lets its first update draw the playing song, City
        // Lights from Night Drive.
        int widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_big);
        idle(0);
        View widget = widgets.getViewFor(widgetId);
        assertEquals("City Lights", text(widget, R.id.custom_notify_song_name));
        assertEquals("Night Drive", text(widget, R.id.custom_notify_album_name));

        // Updates recreate the widget's views, so the view is fetched again after each one and
        // every click goes to freshly inflated buttons.
        widget.findViewById(R.id.custom_notify_next).performClick();
        idle(0);
        assertEquals("Neon Rain", PlaybackState.currentTitle);
        widget = widgets.getViewFor(widgetId);
        assertEquals("Neon Rain", text(widget, R.id.custom_notify_song_name));

        widget.findViewById(R.id.custom_notify_play_pause).performClick();
        idle(0);
        assertFalse(PlayerState.isPlaying);
        widget = widgets.getViewFor(widgetId);
        widget.findViewById(R.id.custom_notify_previous).performClick();
        idle(0);
        assertEquals("City Lights", text(widgets.getViewFor(widgetId), R.id.custom_notify_song_name));
    }

    @Test
    public void queueScreenReordersRemovesPlaysAndSaves() {
        startPlaying(1, "1", "2", "3");
        // The queue screen reads the queue set by startPlaying; idling 200 ms lets its list fill.
        NowPlayingListTest activity = Robolectric.buildActivity(NowPlayingListTest.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.firstFragRecycler);
        idle(200);
        assertEquals(3, list.getAdapter().getItemCount());
        TextView current = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.playList_name);
        assertEquals("River Road", current.getText().toString());
        // The current row, index 1, is tinted with the theme's accent color.
        assertEquals(ThemeSettings.accentColor, current.getCurrentTextColor());

        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertNotNull(((ImageView) first.itemView.findViewById(R.id.drag_handle)).getDrawable());
        // A touch down on the drag handle marks the row as picked up by switching its card to the
        // alternate color.
        first.itemView.findViewById(R.id.drag_handle).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(ThemeSettings.altCardColor,
                ((CardView) first.itemView.findViewById(R.id.cv)).getCardBackgroundColor().getDefaultColor());

        // A callback built over the list's adapter drives moves and swipes directly.
        DragSwipeCallback callback = new DragSwipeCallback((ItemChangeListener) list.getAdapter(), true, true);
        // Moving row 0 to row 2 turns [1, 2, 3] into [2, 3, 1]; the playing song 2 is now at index
        // 0, and currentPosition follows it.
        callback.onMove(list, first, list.findViewHolderForAdapterPosition(2));
        assertEquals(Arrays.asList("2", "3", "1"), PlaybackState.queueIds);
        assertEquals(0, PlaybackState.currentPosition);
        idle(500);
        // Swiping row 1 removes song 3 and leaves [2, 1].
        callback.onSwiped(list.findViewHolderForAdapterPosition(1), 0);
        assertEquals(Arrays.asList("2", "1"), PlaybackState.queueIds);
        idle(500);

        // Tapping row 1 plays song 1, Morning Light, and moves the current index there.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Morning Light", PlaybackState.currentTitle);
        assertEquals(1, PlaybackState.currentPosition);

        // Save hands the current queue, in order, to the playlist picker.
        activity.findViewById(R.id.save_to_playlist).performClick();
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayListSelectionTest.class.getName(), save.getComponent().getClassName());
        assertEquals(Arrays.asList("2", "1"), save.getStringArrayListExtra("selectedIdList"));

        // swiping away the playing song plays the one that takes its place; with none left, pauses
        idle(500);
        // Removing song 1 leaves [2], so River Road takes over; removing that one empties the
        // queue.
        callback.onSwiped(list.findViewHolderForAdapterPosition(1), 0);
        assertEquals("River Road", PlaybackState.currentTitle);
        assertTrue(PlayHelperFunctions.mediaPlayer.isPlaying());
        idle(500);
        callback.onSwiped(list.findViewHolderForAdapterPosition(0), 0);
        assertFalse(PlayHelperFunctions.mediaPlayer.isPlaying());
        assertFalse(PlayerState.isPlaying);
    }

    @Test
    public void queueScreenWithAnEmptyQueueSaysSoAndCloses() {
        // With the queue left empty by setUp, the screen shows a toast and finishes itself.
        NowPlayingListTest activity = Robolectric.buildActivity(NowPlayingListTest.class).setup().get();
        assertEquals("Sorry! There are no songs to show!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nowPlayingScreenShowsAndControlsTheSong() {
        // With screenOn set, the now-playing window must carry FLAG_KEEP_SCREEN_ON.
        PlayerState.screenOn = true;
        ActivityController<PlayActivity> controller = startPlaying(0, "3", "4");
        PlayActivity activity = controller.get();
        assertEquals("City Lights", text(activity.findViewById(R.id.play_outer), R.id.play_title));
        assertEquals("The Wires", ((TextView) activity.findViewById(R.id.play_artist)).getText().toString());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Play/pause toggles the player; next and previous move between songs 3 and 4, and the
        // title follows once the looper idles.
        activity.findViewById(R.id.play_pause).performClick();
        assertFalse(PlayHelperFunctions.mediaPlayer.isPlaying());
        activity.findViewById(R.id.play_pause).performClick();
        assertTrue(PlayHelperFunctions.mediaPlayer.isPlaying());
        activity.findViewById(R.id.play_next).performClick();
        idle(0);
        assertEquals("Neon Rain", ((TextView) activity.findViewById(R.id.play_title)).getText().toString());
        activity.findViewById(R.id.play_previous).performClick();
        idle(0);
        assertEquals("City Lights", ((TextView) activity.findViewById(R.id.play_title)).getText().toString());

        // The queue button opens the queue screen.
        activity.findViewById(R.id.play_queue).performClick();
        assertEquals(NowPlayingListTest.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // after a tag edit the screen reads the song again
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, "City Lights (Live)");
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media._ID + " = ?", new String[] {"3"});
        // Setting albumArtChanged before pause and resume makes the resume read the song again,
        // and the resume resets the flag.
        PlayActivity.albumArtChanged = true;
        controller.pause().resume();
        assertFalse(PlayActivity.albumArtChanged);
        assertEquals("City Lights (Live)", ((TextView) activity.findViewById(R.id.play_title)).getText().toString());
    }

    @Test
    public void eachNewSongGetsTheEnabledEqualizer() {
        // With mode 1 no effects are attached to the first song; once the mode is 0, the next song
        // gets effects with the equalizer enabled.
        EqualizerState.enabled = true;
        PlayerState.equalizerMode = 1;
        startPlaying(0, "1", "2");
        assertNull(((MyApplication) app).getEffectsHolder().getAudioEffects());
        PlayerState.equalizerMode = 0;
        PlayHelperFunctions.playNext(app);
        AudioEffectsManager effects = ((MyApplication) app).getEffectsHolder().getAudioEffects();
        assertNotNull(effects);
        assertTrue(effects.getEqualizer().getEnabled());
    }

    @Test
    public void adFreeOnlyWhenTheStoredFlagIsSet() {
        // Without a stored adFree flag the check is false; storing true under adFree through
        // PreferenceStore makes it true.
        assertFalse(PlayHelperFunctions.isAdFree(app));
        new PreferenceStore(app).putBoolean("adFree", true);
        assertTrue(PlayHelperFunctions.isAdFree(app));
    }
}
