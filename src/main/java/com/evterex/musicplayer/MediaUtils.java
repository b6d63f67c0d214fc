/*
 * Static helpers shared by the screens. Group actions resolve an album, artist, genre or playlist
 * id, or a list of such ids, into track ids through CursorFactory.queryItemsByKind, then play
 * them, queue them, add them to a playlist or share their files. The play queue lives in
 * PlaybackState.queueIds: play replaces it and starts PlayHelperFunctions, while playNext and
 * addToQueue only edit it. loadPreferences and savePreferences move PlaybackState, PlayerState,
 * theme and equalizer values through PreferenceStore, and applyEqualizer puts the saved
 * EqualizerState on an audio session.
 */
package com.evterex.musicplayer;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Static helpers shared by the screens: track lookups, the play queue, group actions (album,
 * artist, genre, playlist), playlists, bitmaps and the saved settings.
 */
public class MediaUtils {

    /**
     * Set by the album editTags just before it opens the tag editor.
     */
    public static Activity currentActivity;
    /**
     * Read once from the system display metrics when the class loads; it is not updated
     * afterwards.
     */
    public static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

    /**
     * Returns null when the query yields no row.
     */
    public static TrackInfo getTrackInfo(String songId, Context context) {
        TrackInfo track = null;
        // Long.parseLong throws NumberFormatException if songId is not a number.
        Cursor cursor = CursorFactory.queryItemsByKind(context, Long.parseLong(songId), "track");
        if (cursor != null && cursor.moveToFirst()) {
            track = new TrackInfo(0, songId,
                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                    formatDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))),
                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
            track.setAlbumId(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
        }
        closeCursor(cursor);
        return track;
    }

    /**
     * Minutes are not folded into hours: 185000 ms gives 185 s, shown as "3:05", and 3725000 ms
     * gives "62:05".
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public static void closeCursor(Cursor cursor) {
        // Safe to call with null or an already closed cursor, so callers close on every path
        // without checks.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    // The play queue: song ids as strings, played by PlayHelperFunctions.

    public static void play(Activity activity, ArrayList<String> songIds, int start, boolean shuffle) {
        // Copies the list, so shuffling and later queue edits never touch the caller's list.
        ArrayList<String> queue = new ArrayList<>(songIds);
        // An empty selection leaves the current queue and playback unchanged.
        if (queue.isEmpty()) {
            return;
        }
        if (shuffle) {
            Collections.shuffle(queue);
            // A shuffled queue always starts at its first entry, whatever start was passed.
            start = 0;
        }
        PlaybackState.queueIds = queue;
        PlaybackState.currentPosition = start;
        // The context is set before play, which depends on it.
        PlayHelperFunctions.context = activity.getApplicationContext();
        PlayHelperFunctions.play();
    }

    public static void playNext(Activity activity, ArrayList<String> songIds) {
        // Inserts right after the current song: in a queue of 5 at position 2, new ids go in at
        // index 3. An empty queue takes them at 0.
        int at = PlaybackState.queueIds.isEmpty() ? 0 : PlaybackState.currentPosition + 1;
        PlaybackState.queueIds.addAll(at, songIds);
    }

    public static void addToQueue(Activity activity, ArrayList<String> songIds) {
        // Appends to the end of the queue without starting playback.
        PlaybackState.queueIds.addAll(songIds);
    }

    // Groups: an album, artist, genre or playlist id and its kind, or a list of such ids.

    public static ArrayList<String> getSongIds(Context context, Long id, String kind) {
        // Reads column 0 of each row as a song id; a null cursor yields an empty list.
        ArrayList<String> songIds = new ArrayList<>();
        Cursor cursor = CursorFactory.queryItemsByKind(context, id, kind);
        while (cursor != null && cursor.moveToNext()) {
            songIds.add(cursor.getString(0));
        }
        closeCursor(cursor);
        return songIds;
    }

    private static ArrayList<String> getSongIds(Context context, ArrayList<String> ids, String kind) {
        // Concatenates each group's tracks in the given order and keeps duplicates, for example a
        // track that belongs to two selected genres.
        ArrayList<String> songIds = new ArrayList<>();
        for (String id : ids) {
            songIds.addAll(getSongIds(context, Long.parseLong(id), kind));
        }
        return songIds;
    }

    public static void play(Activity activity, Long id, String kind, boolean shuffle) {
        // This method and the overloads below come in pairs: a single group id, or a list of id
        // strings, both reduced to song ids first.
        play(activity, getSongIds(activity, id, kind), 0, shuffle);
    }

    public static void play(Activity activity, ArrayList<String> ids, String kind, boolean shuffle) {
        play(activity, getSongIds(activity, ids, kind), 0, shuffle);
    }

    public static void playNext(Activity activity, Long id, String kind) {
        playNext(activity, getSongIds(activity, id, kind));
    }

    public static void playNext(Activity activity, ArrayList<String> ids, String kind) {
        playNext(activity, getSongIds(activity, ids, kind));
    }

    public static void addToQueue(Activity activity, Long id, String kind) {
        addToQueue(activity, getSongIds(activity, id, kind));
    }

    public static void addToQueue(Activity activity, ArrayList<String> ids, String kind) {
        addToQueue(activity, getSongIds(activity, ids, kind));
    }

    public static Intent getAddToPlaylistIntent(Activity activity, Long id, String kind) {
        return addToPlaylistIntent(activity, getSongIds(activity, id, kind));
    }

    public static Intent getAddToPlaylistIntent(Activity activity, ArrayList<String> ids, String kind) {
        return addToPlaylistIntent(activity, getSongIds(activity, ids, kind));
    }

    private static Intent addToPlaylistIntent(Activity activity, ArrayList<String> songIds) {
        // The song ids are passed to PlayListSelectionTest under "selectedIdList".
        Intent intent = new Intent(activity, PlayListSelectionTest.class);
        intent.putExtra("selectedIdList", songIds);
        return intent;
    }

    public static Intent getShareIntent(Activity activity, Long id, String kind) {
        return shareIntent(activity, getSongIds(activity, id, kind));
    }

    public static Intent getShareIntent(Activity activity, ArrayList<String> ids, String kind) {
        return shareIntent(activity, getSongIds(activity, ids, kind));
    }

    private static Intent shareIntent(Activity activity, ArrayList<String> songIds) {
        // Tracks whose lookup fails are left out, so the share can carry fewer files than ids.
        ArrayList<Uri> files = new ArrayList<>();
        for (String songId : songIds) {
            TrackInfo track = getTrackInfo(songId, activity);
            if (track != null) {
                files.add(Uri.fromFile(new File(track.getPath())));
            }
        }
        // One SEND_MULTIPLE intent of file Uris, wrapped in a chooser titled "Share via".
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setType("audio/*");
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        return Intent.createChooser(share, "Share via");
    }

    /**
     * Opens the tag editor in album mode.
     */
    public static void editTags(Long albumId, String albumName, Activity activity) {
        currentActivity = activity;
        Intent intent = new Intent(activity, EditInfoActivity.class);
        // The id is unboxed to a long extra; a null albumId would throw here.
        intent.putExtra("editAlbumId", albumId.longValue());
        intent.putExtra("editAlbumName", albumName);
        activity.startActivity(intent);
    }

    /**
     * The tag editor has no genre or artist mode, so these are renamed here: a genre in its own
     * row, an artist in each of its tracks.
     */
    public static void editTags(final Long id, String name, final Activity activity, final String kind) {
        // Inflated with a null root because the dialog supplies the parent.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_box, null);
        final EditText nameText = (EditText) view.findViewById(R.id.edittext);
        nameText.setText(name);
        new AlertDialog.Builder(activity)
                .setTitle("Rename")
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = nameText.getText().toString().trim();
                        // The OK button closes the dialog even on this path, so an empty name
                        // means reopening the dialog.
                        if (newName.isEmpty()) {
                            Toast.makeText(activity, "Please enter a name!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ContentValues values = new ContentValues();
                        // Only "genre" updates the genre row; every other kind rewrites the ARTIST
                        // column of all tracks with that ARTIST_ID.
                        if (kind.equals("genre")) {
                            values.put(MediaStore.Audio.Genres.NAME, newName);
                            activity.getContentResolver().update(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, values,
                                    MediaStore.Audio.Genres._ID + "=?", new String[]{String.valueOf(id)});
                        } else {
                            values.put(MediaStore.Audio.Media.ARTIST, newName);
                            activity.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                                    MediaStore.Audio.Media.ARTIST_ID + "=?", new String[]{String.valueOf(id)});
                        }
                        // Recreating the activity makes its lists query again and show the new
                        // name.
                        activity.recreate();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // Playlists

    public static Uri createPlaylist(String name, Activity activity) {
        ContentValues values = new ContentValues();
        // Divided by 1000 because MediaStore date columns hold seconds.
        long now = System.currentTimeMillis() / 1000;
        values.put(MediaStore.Audio.Playlists.NAME, name);
        values.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
        values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, now);
        // Returns the Uri of the new playlist row, or null if the insert fails.
        return activity.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
    }

    public static void addToPlaylist(Context context, long playlistId, ArrayList<String> songIds) {
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor cursor = context.getContentResolver().query(members, null, null, null, null);
        // New members are numbered after the existing ones: with 4 members already, three songs
        // get play orders 4, 5 and 6.
        int order = cursor == null ? 0 : cursor.getCount();
        closeCursor(cursor);
        for (String songId : songIds) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, Long.parseLong(songId));
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order++);
            context.getContentResolver().insert(members, values);
        }
    }

    public static void removeFromPlaylist(Context context, long playlistId, long audioId) {
        // Deletes every member row with that audio id, so a song listed twice is removed twice.
        context.getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.valueOf(audioId)});
    }

    public static void setRingtone(TrackInfo track, Activity activity) {
        // Builds the content Uri of the track from its numeric song id.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(track.getSongId()));
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            activity.getContentResolver().update(uri, values, null, null);
            RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, uri);
            Toast.makeText(activity, "Ringtone set", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(activity, "Sorry! The ringtone could not be set.", Toast.LENGTH_SHORT).show();
        }
    }

    // MediaStore

    public static String getAlbumArtPath(String albumId, Context context) {
        // Returns null when no album has this id or no art path is stored.
        String path = null;
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums._ID + "=?",
                new String[]{albumId}, null);
        if (cursor != null && cursor.moveToFirst()) {
            path = cursor.getString(0);
        }
        closeCursor(cursor);
        return path;
    }

    public static Uri getGenreMembersUri(String genreId) {
        return MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(genreId));
    }

    public static void refreshMediaStore(Context context) {
        // Notifies observers of the audio table so that they query it again.
        context.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
    }

    /**
     * The cutter edits MP3 files only.
     */
    public static boolean isSupportedFormat(String path) {
        return path != null && path.toLowerCase().endsWith(".mp3") && new File(path).exists();
    }

    // Bitmaps

    public static Bitmap decodeBitmap(int resId, int width, int height, Context context) {
        // The first decode reads only the dimensions into outWidth and outHeight, without
        // allocating pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        options.inSampleSize = 1;
        // Doubles the sample size while a further halving still meets both targets. A 1000x800
        // image aimed at 200x200 stops at 4, decoding at 250x200.
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // The decoded bitmap is then scaled to exactly width by height, so the aspect ratio can
        // change.
        return getScaledBitmap(BitmapFactory.decodeResource(context.getResources(), resId, options), width, height);
    }

    public static Bitmap getScaledBitmap(Bitmap bitmap, int width, int height) {
        // Passes through null when decoding failed.
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    // Saved settings

    public static void loadPreferences(Context context) {
        PreferenceStore store = new PreferenceStore(context);
        // The keys here must match those savePreferences writes.
        PlaybackState.queueIds = store.getStringList("playlistNames");
        PlaybackState.currentPosition = store.getInt("currentPosition", 0);
        // The current-song fields are restored only when a path was saved; otherwise they keep
        // their current values.
        if (!store.getString("currentPath").isEmpty()) {
            PlaybackState.currentTitle = store.getString("currentTitle");
            PlaybackState.currentArtist = store.getString("currentArtist");
            PlaybackState.currentAlbum = store.getString("currentAlbum");
            PlaybackState.currentPath = store.getString("currentPath");
            PlaybackState.currentId = store.getLong("currentId", -1);
            PlaybackState.currentAlbumId = store.getLong("currentAlbumId", -1);
            PlaybackState.albumArtBitmap = AlbumArtHelper.loadAlbumArt(context, PlaybackState.currentAlbumId);
        }
        // Each setting falls back to its current value when the key is absent.
        PlayerState.shortClipsMillis = store.getLong("seekIntervalMs", PlayerState.shortClipsMillis);
        PlayerState.albumViewType = store.getInt("playbackSpeed", PlayerState.albumViewType);
        PlayerState.equalizerMode = store.getInt("eqPreset", PlayerState.equalizerMode);
        PlayerState.fullAlbumArt = store.getBoolean("lockScreen", PlayerState.fullAlbumArt);
        PlayerState.screenOn = store.getBoolean("screenOn", PlayerState.screenOn);
        PlayerState.floatingLyrics = store.getBoolean("floatingLyrics", PlayerState.floatingLyrics);
        PlayerState.defaultFolderDepth = store.getInt("currentSongId", PlayerState.defaultFolderDepth);
        PlayerState.defaultFolder = store.getString("defaultFolder");
        ThemeSettings.setTheme(store.getInt("themeIndex", ThemeSettings.themeIndex));
        // Loads the equalizer state along with the other preferences.
        loadEqualizerSettings(context);
    }

    public static void savePreferences(Context context) {
        PreferenceStore store = new PreferenceStore(context);
        // Each value is written under the same key loadPreferences reads, so renaming a key means
        // changing both places.
        store.putStringList("playlistNames", PlaybackState.queueIds);
        store.putInt("currentPosition", PlaybackState.currentPosition);
        store.putString("currentTitle", PlaybackState.currentTitle);
        store.putString("currentArtist", PlaybackState.currentArtist);
        store.putString("currentAlbum", PlaybackState.currentAlbum);
        store.putString("currentPath", PlaybackState.currentPath);
        // The id keys are written only when a current song id exists; otherwise the last saved ids
        // stay.
        if (PlaybackState.currentId != null) {
            store.putLong("currentId", PlaybackState.currentId);
            store.putLong("currentAlbumId", PlaybackState.currentAlbumId);
        }
        store.putLong("seekIntervalMs", PlayerState.shortClipsMillis);
        store.putInt("playbackSpeed", PlayerState.albumViewType);
        store.putInt("eqPreset", PlayerState.equalizerMode);
        store.putBoolean("lockScreen", PlayerState.fullAlbumArt);
        store.putBoolean("screenOn", PlayerState.screenOn);
        store.putBoolean("floatingLyrics", PlayerState.floatingLyrics);
        store.putInt("currentSongId", PlayerState.defaultFolderDepth);
        store.putString("defaultFolder", PlayerState.defaultFolder);
        store.putInt("themeIndex", ThemeSettings.themeIndex);
    }

    // Equalizer

    public static void saveEqualizerSettings(Context context) {
        PreferenceStore store = new PreferenceStore(context);
        store.putBoolean("eqEnabled", EqualizerState.enabled);
        store.putInt("eqPresetPosition", EqualizerState.presetPosition);
        // The band levels are stored as a list, restored by getIntList.
        store.putIntList("eqManualLevels", EqualizerState.manualLevels);
        store.putBoolean("eqReverbDisabled", EqualizerState.reverbDisabled);
        store.putInt("eqReverbPreset", EqualizerState.reverbPreset);
        store.putInt("eqBassBoostLevel", EqualizerState.bassBoostLevel);
        store.putInt("eqVirtualizerLevel", EqualizerState.virtualizerLevel);
    }

    public static void loadEqualizerSettings(Context context) {
        PreferenceStore store = new PreferenceStore(context);
        EqualizerState.enabled = store.getBoolean("eqEnabled", EqualizerState.enabled);
        EqualizerState.presetPosition = store.getInt("eqPresetPosition", EqualizerState.presetPosition);
        // Replaces the list outright, with no fallback to the in-memory levels.
        EqualizerState.manualLevels = store.getIntList("eqManualLevels");
        EqualizerState.reverbDisabled = store.getBoolean("eqReverbDisabled", EqualizerState.reverbDisabled);
        EqualizerState.reverbPreset = store.getInt("eqReverbPreset", EqualizerState.reverbPreset);
        EqualizerState.bassBoostLevel = store.getInt("eqBassBoostLevel", EqualizerState.bassBoostLevel);
        EqualizerState.virtualizerLevel = store.getInt("eqVirtualizerLevel", EqualizerState.virtualizerLevel);
    }

    /**
     * Puts the saved equalizer on a new audio session: the process's one effects chain is rebuilt
     * on it with the saved preset or manual levels, bass boost, virtualizer and reverb.
     */
    public static void applyEqualizer(Context context, int audioSessionId) {
        // A single effects holder lives on the application object, so every screen and session
        // shares one chain.
        MyApplication.EffectsHolder holder = ((MyApplication) context.getApplicationContext()).getEffectsHolder();
        AudioEffectsManager effects = holder.getAudioEffects();
        try {
            // The first call creates the manager on this session; later calls rebuild its effects
            // on the new session.
            if (effects == null) {
                effects = new AudioEffectsManager(audioSessionId);
                holder.setAudioEffects(effects);
            } else {
                effects.createEffects(audioSessionId, false);
            }
            // Reverb stays supported only if the device has it and the user has not disabled it.
            effects.setPresetReverbSupported(effects.isPresetReverbSupported() && !EqualizerState.reverbDisabled);
            effects.setEnabled(true);
            effects.enableEffects();
            // Built-in presets come first. With 5 built-ins and 2 user presets, positions 0 to 4
            // use a built-in, 5 and 6 the user presets, and 7 the manual levels.
            if (EqualizerState.presetPosition < effects.getEqualizerLimits().getPresetCount()) {
                effects.getEqualizer().usePreset((short) EqualizerState.presetPosition);
            } else {
                // Past the built-ins come the user presets, stored by name, then Manual.
                PreferenceStore store = new PreferenceStore(context);
                ArrayList<String> userPresets = store.getStringList("UserSavedPresets");
                int userPosition = EqualizerState.presetPosition - effects.getEqualizerLimits().getPresetCount();
                // A user preset's levels are stored under its own name as the key.
                ArrayList<Integer> levels = userPosition < userPresets.size()
                        ? store.getIntList(userPresets.get(userPosition)) : EqualizerState.manualLevels;
                effects.getPresetManager().applyBandLevels(levels, effects.getEqualizer());
            }
            if (effects.isBassBoostSupported()) {
                // Saved strengths are ints and are cast to short for the effect API.
                effects.getBassBoost().setStrength((short) EqualizerState.bassBoostLevel);
            }
            if (effects.isVirtualizerSupported()) {
                effects.getVirtualizer().setStrength((short) EqualizerState.virtualizerLevel);
            }
            if (effects.isPresetReverbSupported()) {
                effects.getPresetReverb().setPreset((short) EqualizerState.reverbPreset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
