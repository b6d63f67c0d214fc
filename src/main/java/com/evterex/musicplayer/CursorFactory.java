/*
 * Builds MediaStore content-resolver queries for the music library and returns raw cursors that
 * the caller must close. Three dispatchers map a lowercased name to a query method:
 * queryByCategory for whole-library lists, queryItemsByKind for one track or a short column set of
 * an album's, artist's, genre's or playlist's tracks, and queryChildrenByKind for those same
 * groups with path and duration columns. Each dispatcher, and queryByDataPath, swaps in
 * getFallbackContext when handed a null context. Null comes back for an unknown name, and in
 * queryByCategory also after a SecurityException.
 */
package com.evterex.musicplayer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.ArtistColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.GenresColumns;
import android.provider.MediaStore.Audio.PlaylistsColumns;
import android.provider.Settings;
import android.util.Log;

public class CursorFactory
{
    /**
     * An unknown category logs and returns null; a null category throws NullPointerException from
     * toLowerCase, which the SecurityException catch does not cover.
     */
    public static Cursor queryByCategory(Context context, String category)
    {
        Cursor mCursor = null;

        context = (context == null) ? (getFallbackContext()) : (context);
        try
        {
            // Lowercasing first lets "Albums" and "ALBUMS" both match; the recently-added key is
            // written with no separator.
            switch (category.toLowerCase())
            {
                case "tracks":
                    mCursor = queryAllTracks(context);
                    break;

                // Folders share the full track query, so no grouping by directory happens here.
                case "folders":
                    mCursor = queryAllTracks(context);
                    break;

                case "recentlyadded":
                    mCursor = queryRecentlyAdded(context);
                    break;

                case "artists":
                    mCursor = queryAllArtists(context);
                    break;

                case "albums":
                    mCursor = queryAllAlbums(context);
                    break;

                case "playlists":
                    mCursor = queryAllPlaylists(context);
                    break;

                case "genres":
                    mCursor = queryAllGenres(context);
                    break;

                default:
                    Log.d("CURSOR_FACTORY", "default case: should not have come here.");
                    break;
            }

        } catch (SecurityException e)
        {
            // The provider refused the read, so the app's details settings page is opened;
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
            e.printStackTrace();
            // missing storage permission: open the app's settings page
            mCursor = null;

            Intent intentPermissions = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
            intentPermissions.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentPermissions);
        }
        return mCursor;
    }

    /**
     * No exception is caught here, so a SecurityException from the provider reaches the caller; a
     * null sub_category throws NullPointerException.
     */
    public static Cursor queryItemsByKind(Context context, Long id, String sub_category)
    {
        Cursor mCursor = null;

        context = (context == null) ? (getFallbackContext()) : (context);

        switch (sub_category.toLowerCase()) // make sure to use lowercase
        {
            case "track":
                mCursor = queryTrackById(context, id);
                break;

            case "album":
                mCursor = queryAlbumTrackList(context, id);
                break;

            case "artist":
                mCursor = queryArtistTrackList(context, id);
                break;

            case "genre":
                mCursor = queryGenreTrackList(context, id);
                break;

            case "playlist":
                mCursor = queryPlaylistTrackList(context, id);
                break;

            default:
                Log.d("CURSOR_FACTORY", "default case: should not have come here.");
                break;
        }

        return mCursor;
    }

    /**
     * Same dispatch as queryItemsByKind but with the fuller column sets; "track" has no case here
     * and falls to the default, returning null.
     */
    public static Cursor queryChildrenByKind(Context context, Long id, String sub_category)
    {
        Cursor mCursor = null;

        context = (context == null) ? (getFallbackContext()) : (context);

        switch (sub_category.toLowerCase()) // make sure to use lowercase
        {
            case "album":
                mCursor = queryAlbumSongs(context, id);
                break;

            case "artist":
                mCursor = queryArtistSongs(context, id);
                break;

            case "genre":
                mCursor = queryGenreSongs(context, id);
                break;

            case "playlist":
                mCursor = queryPlaylistSongs(context, id);
                break;

            default:
                Log.d("CURSOR_FACTORY", "default case: should not have come here.");
                break;
        }

        return mCursor;
    }

    /**
     * A null projection returns every column; rows pass the DurationFilters.minDurationFilter
     * selection and sort by title ignoring case.
     */
    public static Cursor queryAllTracks(Context context)
    {
        final String cols[] = null;
        String select_track = DurationFilters.minDurationFilter();
        String order        = "title COLLATE NOCASE ASC";
        String uri          = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();

        return context.getApplicationContext().getContentResolver().query(
                Uri.parse(uri), cols, select_track, null, order);
    }

    /**
     * Albums, artists and genres use no selection, so every row the provider has is listed, each
     * sorted by its name ignoring case.
     */
    public static Cursor queryAllAlbums(Context context)
    {
        final String cols[] = new String[] {BaseColumns._ID, AlbumColumns.ALBUM, AlbumColumns.ARTIST, AlbumColumns.NUMBER_OF_SONGS, AlbumColumns.ALBUM_ART};

        String select_album_dir = null;
        String order            = AlbumColumns.ALBUM + " COLLATE NOCASE ASC";
        String uri              = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.toString();

        return context.getApplicationContext().getContentResolver().query(
                Uri.parse(uri), cols, select_album_dir, null, order);
    }

    public static Cursor queryAllArtists(Context context)
    {
        final String cols[] = new String[] {BaseColumns._ID, ArtistColumns.ARTIST, ArtistColumns.NUMBER_OF_TRACKS, ArtistColumns.NUMBER_OF_ALBUMS};

        String select_artist_dir = null;
        String order             = ArtistColumns.ARTIST + " COLLATE NOCASE ASC";
        String uri               = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.toString();

        return context.getApplicationContext().getContentResolver().query(
                Uri.parse(uri), cols, select_artist_dir, null, order);
    }

    public static Cursor queryAllGenres(Context context)
    {
        final String cols[] = new String[] {BaseColumns._ID, GenresColumns.NAME};

        String select_genre_dir = null;
        String order            = GenresColumns.NAME + " COLLATE NOCASE ASC";
        String uri              = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString();

        return context.getApplicationContext().getContentResolver().query(
                Uri.parse(uri), cols, select_genre_dir, null, order);
    }

    public static Cursor queryAllPlaylists(Context context)
    {
        final String cols[] = new String[] {BaseColumns._ID, PlaylistsColumns.NAME, AudioColumns.DATA};

        String select_play_dir = null;
        // No direction is given, so SQLite sorts ascending and the least recently modified
        // playlist comes first.
        String order           = PlaylistsColumns.DATE_MODIFIED;
        String uri             = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString();

        return context.getApplicationContext().getContentResolver().query(
                Uri.parse(uri), cols, select_play_dir, null, order);
    }

    public static Cursor queryRecentlyAdded(Context context)
    {
        final String cols[] = null;

        String select_track = DurationFilters.minDurationFilter();
        // Same selection as queryAllTracks, newest DATE_ADDED first; the column is numeric, so
        // NOCASE does not change the order.
        String order        = AudioColumns.DATE_ADDED + " COLLATE NOCASE DESC";
        String uri          = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();

        return context.getApplicationContext().getContentResolver().query(
                Uri.parse(uri), cols, select_track, null, order);
    }

    public static Cursor queryTrackById(Context context, Long id)
    {
        final String cols[] = new String[] {AudioColumns.DATA, AudioColumns.ARTIST, AudioColumns.ALBUM, AudioColumns.ALBUM_ID, AudioColumns.DURATION, AudioColumns.TITLE, BaseColumns._ID, AudioColumns.ARTIST_ID};

        // Id 42 gives _id LIKE "42", which has no wildcards and so matches only that id; a null id
        // becomes the text null and matches nothing.
        String select_track = MediaStore.Audio.Media._ID + " LIKE " + "\"" + id + "\"";
        String uri          = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();

        return context.getContentResolver().query(
                Uri.parse(uri), cols, select_track, null, null);
    }

    public static Cursor queryAlbumTrackList(Context context, Long id)
    {
        final String cols[] = new String[] {BaseColumns._ID, AudioColumns.TITLE, AudioColumns.ALBUM, AlbumColumns.ALBUM};

        // This fragment starts with " AND " because it is appended after the IS_MUSIC and
        // non-empty title terms in the query call; id 5 gives is_music=1 AND title != '' AND
        // album_id=5 AND the duration clause, ordered by track number then title key.
        String select_track = " AND " + AudioColumns.ALBUM_ID + "=" + id;
        select_track += " AND " + DurationFilters.minDurationClause();
        String order_album = MediaStore.Audio.Media.TRACK + ", " + MediaStore.Audio.Media.TITLE_KEY;
        String uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();

        return context.getApplicationContext().getContentResolver().query(
                Uri.parse(uri), cols, AudioColumns.IS_MUSIC + "=1" + " AND " + AudioColumns.TITLE + " != ''" + select_track, null, order_album);
    }

    public static Cursor queryArtistTrackList(Context context, Long id)
    {
        final String cols[] = new String[] {BaseColumns._ID, AudioColumns.TITLE, AudioColumns.ARTIST, ArtistColumns.ARTIST};

        // Same selection shape as the album list keyed on ARTIST_ID; ordering by track number
        // first puts track 1 of every album before any track 2.
        String select_track = " AND " + AudioColumns.ARTIST_ID + "=" + id;
        select_track += " AND " + DurationFilters.minDurationClause();
        String order_artist = MediaStore.Audio.Media.TRACK + ", " + MediaStore.Audio.Media.TITLE_KEY;
        String uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();

        return context.getContentResolver().query(
                Uri.parse(uri), cols, AudioColumns.IS_MUSIC + "=1" + " AND " + AudioColumns.TITLE + " != ''" + select_track, null, order_artist);
    }

    public static Cursor queryGenreTrackList(Context context, Long id)
    {
        final String cols[] = new String[] {BaseColumns._ID, AudioColumns.TITLE};

        // The genre id is already in the members URI, so the only selection is the duration filter
        // and the provider picks the order.
        String select_genre = DurationFilters.minDurationWhere();
        String order_genre  = null;
        String uri          = MediaStore.Audio.Genres.Members.getContentUri("external", id).toString();

        return context.getApplicationContext().getContentResolver().query(
                Uri.parse(uri), cols, select_genre, null, order_genre);
    }

    public static Cursor queryPlaylistTrackList(Context context, Long id)
    { // getting list of tracks to play from playlist
        final String cols[] = new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID, AudioColumns.TITLE, MediaStore.Audio.Playlists.Members.PLAY_ORDER, MediaStore.Audio.Playlists.Members.PLAY_ORDER};

        // The playlist id is in the members URI and repeated as PLAYLIST_ID; unlike
        // queryPlaylistSongs, no duration filter applies, so short entries stay listed, in
        // PLAY_ORDER.
        String select_playlist = MediaStore.Audio.Playlists.Members.PLAYLIST_ID + " = " + id;
        String order_playlist  = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
        String uri             = MediaStore.Audio.Playlists.Members.getContentUri("external", id).toString();

        return context.getApplicationContext().getContentResolver().query(
                Uri.parse(uri), cols, select_playlist, null, order_playlist);
    }

    public static Cursor queryAlbumSongs(Context context, Long id)
    { // should be full album list
        // Same selection and order as queryAlbumTrackList, adding artist, file path (DATA) and
        // duration columns.
        final String cols[] = new String[] {BaseColumns._ID, AudioColumns.TITLE, AudioColumns.ALBUM, AudioColumns.ARTIST, AudioColumns.DATA, AudioColumns.DURATION};

        String select_track = " AND " + AudioColumns.ALBUM_ID + "=" + id;
        select_track += " AND " + DurationFilters.minDurationClause();
        String order_album = MediaStore.Audio.Media.TRACK + ", " + MediaStore.Audio.Media.TITLE_KEY;
        String uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();

        return context.getContentResolver().query(
                Uri.parse(uri), cols, AudioColumns.IS_MUSIC + "=1" + " AND " + AudioColumns.TITLE + " != ''" + select_track, null, order_album);
    }

    public static Cursor queryArtistSongs(Context context, Long id)
    { // should be full artist list
        // Same selection and order as queryArtistTrackList, adding album, file path (DATA) and
        // duration columns.
        final String cols[] = new String[] {BaseColumns._ID, AudioColumns.TITLE, AudioColumns.ALBUM, AudioColumns.ARTIST, AudioColumns.DATA, AudioColumns.DURATION};

        String select_track = " AND " + AudioColumns.ARTIST_ID + "=" + id;
        select_track += " AND " + DurationFilters.minDurationClause();
        String order_artist = MediaStore.Audio.Media.TRACK + ", " + MediaStore.Audio.Media.TITLE_KEY;
        String uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();

        return context.getContentResolver().query(
                Uri.parse(uri), cols, AudioColumns.IS_MUSIC + "=1" + " AND " + AudioColumns.TITLE + " != ''" + select_track, null, order_artist);
    }

    public static Cursor queryGenreSongs(Context context, Long id)
    {
        /* getting list of tracks to play from genre */
        final String cols[] = new String[] {MediaStore.Audio.Genres.Members.AUDIO_ID,
                AudioColumns.TITLE,
                AudioColumns.ALBUM,
                AudioColumns.ARTIST,
                AudioColumns.DATA,
                AudioColumns.DURATION};

        // AUDIO_ID carries the track id here, since rows come from the genre members table rather
        // than the media table.
        String select_genre = DurationFilters.minDurationWhere();
        String order_genre = null;
        String uri = MediaStore.Audio.Genres.Members.getContentUri("external", id).toString();

        return context.getContentResolver()
                .query(Uri.parse(uri), cols, select_genre, null, order_genre);
    }

    public static Cursor queryPlaylistSongs(Context context, Long id)
    { /* getting list of tracks to play from playlist */
        final String cols[] = new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID,
                AudioColumns.TITLE,
                AudioColumns.ALBUM,
                AudioColumns.ARTIST,
                AudioColumns.DATA,
                AudioColumns.DURATION,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER};

        // The duration selection is joined with AND, so a playlist of 10 entries where 2 fail that
        // filter returns 8 rows, still in PLAY_ORDER.
        String select_playlist = MediaStore.Audio.Playlists.Members.PLAYLIST_ID + " = " + id + " AND " + DurationFilters.minDurationSelection();
        String order_playlist  = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
        String uri             = MediaStore.Audio.Playlists.Members.getContentUri("external", id).toString();

        return context.getContentResolver().query(
                Uri.parse(uri), cols, select_playlist, null, order_playlist);
    }

    /**
     * Prefers MainActivity.context, then PlayHelperFunctions.context; when both are null it logs
     * and returns null, and the caller fails with NullPointerException at its first use of the
     * context, except queryByDataPath, which catches it and returns null.
     */
    public static Context getFallbackContext()
    {
        Context mContext;
        if (MainActivity.context != null)
        {
            mContext = MainActivity.context;
        } else
        {
            mContext = PlayHelperFunctions.context;
        }
        if (mContext == null)
        {
            Log.d("CURSOR_FACTOR", "Context reference is NULL");
        }
        return (mContext);
    }

    /**
     * The path is bound as an argument and matched exactly. A null path becomes "null". Any
     * exception returns null.
     */
    public static Cursor queryByDataPath(Context context, String path)
    { // find database item by file/URL path
        // Returns the same columns as queryTrackById minus ARTIST_ID; a path stored more than once
        // yields several rows.
        context          = (context == null) ? (getFallbackContext()) : (context);
        Cursor mCursor   = null;

        try {
            final String cols[] = new String[] {AudioColumns.DATA, AudioColumns.ARTIST, AudioColumns.ALBUM, AudioColumns.ALBUM_ID, AudioColumns.DURATION, AudioColumns.TITLE, BaseColumns._ID};

            String select_track = AudioColumns.DATA + " = ?";
            String uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();

            mCursor =  context.getContentResolver().query(
                  Uri.parse(uri), cols, select_track, new String[] {String.valueOf(path)}, null);
        }
        catch (Exception e) {};

        return(mCursor);
    }
}
