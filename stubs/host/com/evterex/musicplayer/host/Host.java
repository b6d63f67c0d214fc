/*
 * The host's part of the stand-ins: it does under Robolectric what Android does before the app runs.
 * It registers a fresh MediaStore stand-in, fills it from a catalogue of audio files (copied to a
 * scratch Music folder, so tests may delete them), registers each file with Robolectric's
 * ShadowMediaPlayer so it can play, and grants the storage permissions.
 */
package com.evterex.musicplayer.host;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    /**
     * Catalogue lines: path (relative to the catalogue), title, artist, album, genre, duration in ms,
     * tab-separated; lines starting with # are comments. Songs get ids 1, 2, ... in catalogue order.
     */
    public static void install(Application app) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContentResolver resolver = app.getContentResolver();
        File catalogue = new File(System.getProperty("catalogue", "stubs/media/catalogue.txt")).getAbsoluteFile();
        File folder = new File(Environment.getExternalStorageDirectory(), "Music");
        folder.mkdirs();
        long now = System.currentTimeMillis() / 1000;
        try {
            for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t");
                File source = new File(catalogue.getParentFile(), f[0]);
                File copy = new File(folder, source.getName());
                Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                int duration = Integer.parseInt(f[5].trim());

                ContentValues song = new ContentValues();
                song.put(MediaStore.Audio.Media.DATA, copy.getAbsolutePath());
                song.put(MediaStore.Audio.Media.DISPLAY_NAME, copy.getName());
                song.put(MediaStore.Audio.Media.SIZE, copy.length());
                song.put(MediaStore.Audio.Media.MIME_TYPE, copy.getName().endsWith(".mp3") ? "audio/mpeg" : "audio/ogg");
                song.put(MediaStore.Audio.Media.TITLE, f[1]);
                song.put(MediaStore.Audio.Media.ARTIST, f[2]);
                song.put(MediaStore.Audio.Media.ALBUM, f[3]);
                song.put(MediaStore.Audio.Media.GENRE_ID, genreId(resolver, f[4]));
                song.put(MediaStore.Audio.Media.DURATION, duration);
                // later lines count as added later
                song.put(MediaStore.Audio.Media.DATE_ADDED, ++now);
                song.put(MediaStore.Audio.Media.DATE_MODIFIED, now);
                resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);

                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(duration, 0));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load the catalogue " + catalogue, e);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The id of the genre with this name, inserting it the first time. */
    private static long genreId(ContentResolver resolver, String name) {
        Uri genres = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        try (Cursor c = resolver.query(genres, new String[] {MediaStore.Audio.Genres._ID},
            MediaStore.Audio.Genres.NAME + " = ?", new String[] {name}, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues genre = new ContentValues();
        genre.put(MediaStore.Audio.Genres.NAME, name);
        return ContentUris.parseId(resolver.insert(genres, genre));
    }
}
