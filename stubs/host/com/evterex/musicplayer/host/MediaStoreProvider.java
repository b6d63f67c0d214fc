/*
 * Stand-in for Android's MediaStore provider (authority "media"), used by the tests and the launcher
 * under Robolectric, which has none. An in-memory SQLite database serves the
 * content://media/external/... URIs the app uses, with MediaStore's column names, so the app's own
 * selections, joins and orders run on it as written. Albums, artists and genre members are views over
 * the audio rows; album_id and artist_id follow the album and artist names, as a rescan would give.
 * A row inserted without an artist or album gets "<unknown>", as on a device.
 */
package com.evterex.musicplayer.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] SCHEMA = {
        "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
            + " _size INTEGER, mime_type TEXT, title TEXT, title_key TEXT, artist TEXT DEFAULT '<unknown>', artist_id INTEGER,"
            + " album TEXT DEFAULT '<unknown>', album_id INTEGER, genre_id INTEGER, duration INTEGER, track INTEGER DEFAULT 0,"
            + " is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER)",
        "CREATE TABLE album_keys (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)",
        "CREATE TABLE artist_keys (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)",
        "CREATE TRIGGER audio_insert AFTER INSERT ON audio BEGIN"
            + " INSERT OR IGNORE INTO album_keys (name) VALUES (new.album);"
            + " INSERT OR IGNORE INTO artist_keys (name) VALUES (new.artist);"
            + " UPDATE audio SET title_key = lower(new.title),"
            + " album_id = (SELECT _id FROM album_keys WHERE name = new.album),"
            + " artist_id = (SELECT _id FROM artist_keys WHERE name = new.artist) WHERE _id = new._id; END",
        "CREATE TRIGGER audio_title AFTER UPDATE OF title ON audio BEGIN"
            + " UPDATE audio SET title_key = lower(new.title) WHERE _id = new._id; END",
        "CREATE TRIGGER audio_album AFTER UPDATE OF album ON audio BEGIN"
            + " INSERT OR IGNORE INTO album_keys (name) VALUES (new.album);"
            + " UPDATE audio SET album_id = (SELECT _id FROM album_keys WHERE name = new.album) WHERE _id = new._id; END",
        "CREATE TRIGGER audio_artist AFTER UPDATE OF artist ON audio BEGIN"
            + " INSERT OR IGNORE INTO artist_keys (name) VALUES (new.artist);"
            + " UPDATE audio SET artist_id = (SELECT _id FROM artist_keys WHERE name = new.artist) WHERE _id = new._id; END",
        "CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
        "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
            + " date_added INTEGER DEFAULT (strftime('%s','now')), date_modified INTEGER DEFAULT (strftime('%s','now')))",
        "CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)",
        "CREATE TABLE album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER, _data TEXT)",
        "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, mime_type TEXT)",
        "CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist, artist_id, COUNT(*) AS numsongs,"
            + " (SELECT _data FROM album_art WHERE album_art.album_id = audio.album_id) AS album_art"
            + " FROM audio GROUP BY album_id",
        "CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(*) AS number_of_tracks,"
            + " COUNT(DISTINCT album_id) AS number_of_albums FROM audio GROUP BY artist_id",
        "CREATE VIEW genre_list AS SELECT _id, name FROM genres WHERE _id IN (SELECT genre_id FROM audio)",
        "CREATE VIEW genre_members AS SELECT audio.*, _id AS audio_id FROM audio",
        "CREATE VIEW playlist_members AS SELECT audio.*, playlist_map.audio_id, playlist_map.playlist_id,"
            + " playlist_map.play_order FROM playlist_map JOIN audio ON audio._id = playlist_map.audio_id",
    };

    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ALBUMS_ID = 4, ARTISTS = 5, ARTISTS_ID = 6,
        GENRES = 7, GENRES_ID = 8, GENRE_MEMBERS = 9, PLAYLISTS = 10, PLAYLISTS_ID = 11,
        PLAYLIST_MEMBERS = 12, PLAYLIST_MEMBER = 13, ALBUM_ART = 14, ALBUM_ART_ID = 15, IMAGES = 16, IMAGES_ID = 17;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"audio/media", "audio/media/#", "audio/albums", "audio/albums/#", "audio/artists",
            "audio/artists/#", "audio/genres", "audio/genres/#", "audio/genres/#/members", "audio/playlists",
            "audio/playlists/#", "audio/playlists/#/members", "audio/playlists/#/members/#", "audio/albumart",
            "audio/albumart/#", "images/media", "images/media/#"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI("media", "external/" + paths[i], i + 1);
        }
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives in memory only, so every row is lost once the provider is created
        // again, unlike the device's MediaStore, which keeps its index on storage.
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        return true;
    }

    /** The table or view a URI reads, and the condition its path adds (on the path's first number). */
    private String[] target(Uri uri, boolean write) {
        int match = MATCHER.match(uri);
        String idWhere = match == AUDIO_ID || match == ALBUMS_ID || match == ARTISTS_ID || match == GENRES_ID
            || match == PLAYLISTS_ID || match == IMAGES_ID ? "_id = ?" : null;
        switch (match) {
            case AUDIO: case AUDIO_ID: return new String[] {"audio", idWhere};
            case ALBUMS: case ALBUMS_ID: return new String[] {"albums", idWhere};
            case ARTISTS: case ARTISTS_ID: return new String[] {"artists", idWhere};
            // A track's genre is the single genre_id on its audio row, so here a track belongs to
            // at most one genre and genre members are filtered on that column, unlike Android's
            // MediaStore, where a track can be in several genres through a separate map table.
            case GENRES: case GENRES_ID: return new String[] {write ? "genres" : "genre_list", idWhere};
            case GENRE_MEMBERS: return new String[] {"genre_members", "genre_id = ?"};
            case PLAYLISTS: case PLAYLISTS_ID: return new String[] {"playlists", idWhere};
            case PLAYLIST_MEMBERS: return new String[] {write ? "playlist_map" : "playlist_members", "playlist_id = ?"};
            case ALBUM_ART: return new String[] {"album_art", null};
            case ALBUM_ART_ID: return new String[] {"album_art", "album_id = ?"};
            case IMAGES: case IMAGES_ID: return new String[] {"images", idWhere};
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Joins the path's condition to the caller's selection; the path's number goes first in the args. */
    private static String where(String pathWhere, String selection) {
        if (pathWhere == null) {
            return selection;
        }
        return selection == null || selection.isEmpty() ? pathWhere : pathWhere + " AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String pathWhere, String[] selectionArgs) {
        if (pathWhere == null) {
            return selectionArgs;
        }
        String[] all = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        all[0] = uri.getPathSegments().get(3);
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
        }
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri, false);
        Cursor cursor = db.query(t[0], projection, where(t[1], selection), args(uri, t[1], selectionArgs),
            null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri, true);
        ContentValues row = new ContentValues(values);
        if (MATCHER.match(uri) == PLAYLIST_MEMBERS) {
            row.put("playlist_id", uri.getPathSegments().get(3));
        }
        long id = db.insert(t[0], null, row);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) == PLAYLIST_MEMBER && "true".equals(uri.getQueryParameter("move"))) {
            return move(uri.getPathSegments().get(3), Integer.parseInt(uri.getLastPathSegment()),
                values.getAsInteger("play_order"));
        }
        String[] t = target(uri, true);
        int count = db.update(t[0], values, where(t[1], selection), args(uri, t[1], selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Playlists.Members.moveItem: moves the member at position from (in play_order) to position to. */
    private int move(String playlistId, int from, int to) {
        Integer fromOrder = orderAt(playlistId, from);
        Integer toOrder = orderAt(playlistId, to);
        if (fromOrder == null || toOrder == null) {
            return 0;
        }
        db.execSQL("UPDATE playlist_map SET play_order = -1 WHERE playlist_id = ? AND play_order = ?",
            new Object[] {playlistId, fromOrder});
        if (from < to) {
            db.execSQL("UPDATE playlist_map SET play_order = play_order - 1 WHERE playlist_id = ?"
                + " AND play_order > ? AND play_order <= ?", new Object[] {playlistId, fromOrder, toOrder});
        } else {
            db.execSQL("UPDATE playlist_map SET play_order = play_order + 1 WHERE playlist_id = ?"
                + " AND play_order >= ? AND play_order < ?", new Object[] {playlistId, toOrder, fromOrder});
        }
        db.execSQL("UPDATE playlist_map SET play_order = ? WHERE playlist_id = ? AND play_order = -1",
            new Object[] {toOrder, playlistId});
        return 1;
    }

    private Integer orderAt(String playlistId, int position) {
        try (Cursor c = db.rawQuery("SELECT play_order FROM playlist_map WHERE playlist_id = ?"
            + " ORDER BY play_order LIMIT 1 OFFSET ?", new String[] {playlistId, String.valueOf(position)})) {
            return c.moveToFirst() ? c.getInt(0) : null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri, true);
        int count = db.delete(t[0], where(t[1], selection), args(uri, t[1], selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets a null type here, unlike Android's MediaStore, which reports a MIME type
        // for the item and directory URIs it serves.
        return null;
    }

    /** audio/albumart/# opens the art file stored for that album. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        // Only album art URIs open a file here; any other URI, audio or image included, throws
        // FileNotFoundException, while Android's MediaStore also opens the media files behind
        // those URIs.
        if (MATCHER.match(uri) == ALBUM_ART_ID) {
            try (Cursor c = db.rawQuery("SELECT _data FROM album_art WHERE album_id = ?",
                new String[] {uri.getLastPathSegment()})) {
                path = c.moveToFirst() ? c.getString(0) : null;
            }
        }
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
