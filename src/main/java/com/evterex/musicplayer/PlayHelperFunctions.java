package com.evterex.musicplayer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The player: plays the queue held in PlaybackState (song ids as strings) on one MediaPlayer and
 * keeps PlayerState.isPlaying. A newly started song is recorded in SongInfoDatabase and reported
 * through notifyStateChanged(); a resume or pause is reported by the caller.
 */
public class PlayHelperFunctions {

    public static MediaPlayer mediaPlayer;
    public static Context context;
    /**
     * True while the player notification is shown; NotificationBroadcast's delete action clears it.
     */
    public static boolean isServiceRunning = false;
    /**
     * Id of the song loaded in mediaPlayer.
     */
    private static String loadedId;

    /**
     * Starts the song at PlaybackState.currentPosition, or resumes it when it is the loaded one.
     */
    public static void play() {
        if (PlaybackState.queueIds.isEmpty()) {
            return;
        }
        if (mediaPlayer == null || !PlaybackState.queueIds.get(PlaybackState.currentPosition).equals(loadedId)) {
            startSong();
            return;
        }
        mediaPlayer.start();
        PlayerState.isPlaying = true;
        isServiceRunning = true;
    }

    public static void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        PlayerState.isPlaying = false;
    }

    /**
     * After the last song the queue starts again from the first.
     */
    public static void playNext(Context context) {
        if (PlaybackState.queueIds.isEmpty()) {
            return;
        }
        PlaybackState.currentPosition = (PlaybackState.currentPosition + 1) % PlaybackState.queueIds.size();
        startSong();
    }

    /**
     * Before the first song comes the last.
     */
    public static void playPrevious(Context context) {
        if (PlaybackState.queueIds.isEmpty()) {
            return;
        }
        int size = PlaybackState.queueIds.size();
        PlaybackState.currentPosition = (PlaybackState.currentPosition + size - 1) % size;
        startSong();
    }

    /**
     * Redraws the widget (MyWidgetProvider listens for updateWidgetLayout) and the notification.
     */
    public static void notifyStateChanged() {
        context.sendBroadcast(new Intent("updateWidgetLayout"));
        if (isServiceRunning) {
            context.startService(new Intent(context, LockScreenNotification.class));
        }
    }

    /**
     * Reads the current song's tags and art again, after they were edited.
     */
    public static void refreshSongList() {
        if (loadedId != null && loadSongInfo(loadedId)) {
            notifyStateChanged();
        }
    }

    /**
     * A purchase check. No billing code exists, so nothing in the app sets the stored flag and
     * the answer is "not paid".
     */
    public static boolean isAdFree(Context context) {
        return new PreferenceStore(context).getBoolean("adFree", false);
    }

    private static void startSong() {
        String id = PlaybackState.queueIds.get(PlaybackState.currentPosition);
        if (!loadSongInfo(id)) {
            return;
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playNext(context);
                }
            });
            context.startService(new Intent(context, CheckForegroundService.class));
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(PlaybackState.currentPath);
            mediaPlayer.prepare();
        } catch (IOException e) {
            loadedId = null;
            PlayerState.isPlaying = false;
            return;
        }
        loadedId = id;
        mediaPlayer.start();
        PlayerState.isPlaying = true;
        isServiceRunning = true;
        if (EqualizerState.enabled && PlayerState.equalizerMode == 0) {
            MediaUtils.applyEqualizer(context, mediaPlayer.getAudioSessionId());
        }
        recordPlay();
        notifyStateChanged();
    }

    /**
     * Fills PlaybackState's current song from MediaStore; false when the id has no row.
     */
    private static boolean loadSongInfo(String id) {
        Cursor cursor = CursorFactory.queryItemsByKind(context, Long.valueOf(id), "track");
        if (cursor == null || !cursor.moveToFirst()) {
            MediaUtils.closeCursor(cursor);
            return false;
        }
        PlaybackState.currentPath = cursor.getString(0);
        PlaybackState.currentArtist = cursor.getString(1);
        PlaybackState.currentAlbum = cursor.getString(2);
        PlaybackState.currentAlbumId = cursor.getLong(3);
        PlaybackState.currentTitle = cursor.getString(5);
        PlaybackState.currentId = cursor.getLong(6);
        MediaUtils.closeCursor(cursor);
        PlaybackState.albumArtBitmap = AlbumArtHelper.loadAlbumArt(context, PlaybackState.currentAlbumId);
        return true;
    }

    private static void recordPlay() {
        SongInfoDatabase database = SongInfoDatabase.getInstance(context);
        long songId = PlaybackState.currentId;
        if (database.isSongStored(songId)) {
            database.updateSong(songId, database.loadSong(songId).getCount() + 1, null);
        } else {
            SongInfo song = new SongInfo();
            song.setSongId(songId);
            song.setSongName(PlaybackState.currentTitle);
            song.setArtist(PlaybackState.currentArtist);
            song.setAlbum(PlaybackState.currentAlbum);
            song.setCount(1);
            database.saveSong(song);
        }
    }
}
