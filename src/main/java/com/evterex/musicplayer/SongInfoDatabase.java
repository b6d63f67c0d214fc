/*
 * Stores per-song play statistics in one SQLite table keyed by the media id: name, album, artist,
 * play count, a last-played timestamp in milliseconds and a preset string. getInstance hands out
 * one shared helper; each method opens the database, runs one statement or query and closes it
 * before returning, on success and on error. Saves and updates stamp the current time, and the two
 * list methods rank by that timestamp or by the count to give recent or most-played ids. Errors
 * are caught and turned into a default result: nothing written, 0, a partly filled list or false.
 */
package com.evterex.musicplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SongInfoDatabase extends SQLiteOpenHelper {


    private static SongInfoDatabase sInstance;

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "songinfodatabase";

    /**
     * Public, so callers can still build a second helper on the same file instead of using
     * getInstance.
     */
    public SongInfoDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the shared helper on first call; synchronized so two threads cannot both create one,
     * and only the first call's context is used.
     */
    public static synchronized SongInfoDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SongInfoDatabase(context);
        }
        return sInstance;
    }

    // Table Names
    private static final String TABLE_SONG_NAME = "usersonginfotable";

    // Table column names
    private static final String KEY_SONGID = "songid";
    private static final String KEY_SONGNAME = "songname";
    private static final String KEY_ALBUMNAME = "albumname";
    private static final String KEY_ARTISTNAME = "artistname";
    private static final String KEY_COUNT = "count";
    private static final String KEY_LASTPLAYEDTIMESTAMP = "lastplayedtimestamp";
    private static final String KEY_SONGPRESET = "songpreset";

    //create table
    private static final  String CREATE_USER_SONG_INFO_TABLE = "CREATE TABLE " + TABLE_SONG_NAME +
             "("
            + KEY_SONGID + " INTEGER PRIMARY KEY," + KEY_SONGNAME + " TEXT,"
            +KEY_ALBUMNAME+" TEXT,"+ KEY_ARTISTNAME + " TEXT,"+ KEY_COUNT+" INTEGER,"+ KEY_LASTPLAYEDTIMESTAMP+" INTEGER,"
            + KEY_SONGPRESET +" TEXT" + ")";


    /**
     * Runs only when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_USER_SONG_INFO_TABLE);
    }


    /**
     * Left empty, so raising DATABASE_VERSION leaves the existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //Insert song to database
    public void saveSong(SongInfo song) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_SONGID, song.getSongId());
            values.put(KEY_SONGNAME, song.getSongName());
            values.put(KEY_ALBUMNAME, song.getAlbum());
            values.put(KEY_ARTISTNAME, song.getArtist());
            values.put(KEY_COUNT, song.getCount());
            values.put(KEY_LASTPLAYEDTIMESTAMP,System.currentTimeMillis());
            // SongInfo has no preset setter, so this column is written as null.
            values.put(KEY_SONGPRESET,song.getSongPreset());

            // songid is the INTEGER PRIMARY KEY and insert reports a conflict by returning -1, so
            // saving an id already present keeps the old row and its count.
            db.insert(TABLE_SONG_NAME, null, values);
            if(db != null) {
                db.close();
            }
        }catch (Exception e){
            if(db != null){
                db.close();
            }
        }catch (Throwable e){
            if(db != null){
                db.close();
            }
        }
    }

    //Delete song from database
    public void deleteSong(String songId) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            // The id is bound as an argument; an id with no row deletes nothing and raises no
            // error.
            db.delete(TABLE_SONG_NAME, KEY_SONGID + " = ?",
                    new String[] { songId });
            if(db != null) {
                db.close();
            }
        }catch (Exception e){
            if(db != null){
               db.close();
            }
        }catch (Throwable e){
            if(db != null){
                db.close();
            }
        }
    }

    //Update song in database
    public int updateSong(long songId,long count,String songPreset) {
        SQLiteDatabase db = null;
        int update = 0;
        try {
            db = this.getWritableDatabase();
            ContentValues value = new ContentValues();
            // The count is stored as given, not incremented, so the caller passes the new total.
            value.put(KEY_COUNT, count);
            value.put(KEY_LASTPLAYEDTIMESTAMP,System.currentTimeMillis());
            // A null or empty preset leaves the stored preset as it was.
            if(songPreset!= null && songPreset.length()>0){
                value.put(KEY_SONGPRESET,songPreset);
            }

            // Returns rows changed: 1 for a stored id, 0 for a missing id or on any error.
            update = db.update(TABLE_SONG_NAME, value, KEY_SONGID + " = ?",
                new String[] { String.valueOf(songId) });
            if(db != null) {
                db.close();
            }
        }catch(Exception e){
            if (db != null) {
                db.close();
            }

        }catch (Throwable e){
            if(db != null){
               db.close();
            }
        }

        return update;
    }

    //Load song Information corresponding to songId
    public SongInfo loadSong(long songId) {
        SQLiteDatabase db = null;
        SongInfo song = new SongInfo();
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();

            // Only songid and count are read, so the returned SongInfo has null name, artist and
            // album.
            cursor = db.query(TABLE_SONG_NAME, new String[] { KEY_SONGID,
                             KEY_COUNT}, KEY_SONGID + "=?",
                    new String[] { String.valueOf(songId) }, null, null, null, null);
            if (cursor != null)
                cursor.moveToFirst();


            song.setSongId(songId);
         // For an id not in the table the cursor is empty and getLong throws; the catch then
         // returns a SongInfo with the id set and count 0.
         song.setCount(cursor.getLong(cursor.getColumnIndex(KEY_COUNT)));

            MediaUtils.closeCursor(cursor);
            if (db != null) {
                db.close();
            }

        }catch (Exception e){
            MediaUtils.closeCursor(cursor);
            if(db != null) {
                db.close();
            }
        }catch (Throwable e){
            MediaUtils.closeCursor(cursor);
            if(db != null){
                db.close();
            }
        }

        return song;
    }


    //function to get up to 30 song ids from database, sorted by last played time or play count
    public List<Integer> getSongIds(String choice) {
        List<Integer> songIdList = new ArrayList<Integer>();
        SQLiteDatabase db = null;
        String query ="";
        try {
            // The choice is matched ignoring case, and both orders are descending.
            if(choice.equalsIgnoreCase("RecentlyPlayed")){
                query = "SELECT  * FROM " + TABLE_SONG_NAME + " ORDER BY "+KEY_LASTPLAYEDTIMESTAMP+" DESC";
            }else if (choice.equalsIgnoreCase("MostPlayed")){
                query = "SELECT  * FROM " + TABLE_SONG_NAME + " ORDER BY "+KEY_COUNT+" DESC";
            }

            Log.d("Input ", "Input Choice is "+choice);
            int count=0;

            db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    int playCount=cursor.getInt(cursor.getColumnIndex(KEY_COUNT));
                    int lastplayed=cursor.getInt(cursor.getColumnIndex(KEY_LASTPLAYEDTIMESTAMP));
                    Log.d("COUNT ", "Count is " + playCount);

                    // Rows whose key for the chosen mode is zero are skipped. With 40 rows of
                    // which 5 have count 0, MostPlayed returns 30 ids: zeros sort last and the
                    // loop stops once 30 rows are kept or the cursor ends.
                    if ((!choice.equalsIgnoreCase("RecentlyPlayed") || lastplayed != 0) && (!choice.equalsIgnoreCase("MostPlayed") || playCount != 0)) {
                        int songId = cursor.getInt(cursor.getColumnIndex(KEY_SONGID));
                        songIdList.add(songId);
                        count++;
                    }
                } while ((cursor.moveToNext()) && (count < 30));
            }
                MediaUtils.closeCursor(cursor);
            if(db != null){
                db.close();
            }

        }catch (Exception e){
            // Ids collected before the failure are still returned.
            MediaUtils.closeCursor(null);

            if(db != null){
            db.close();
            }
        }catch (Throwable e){
            MediaUtils.closeCursor(null);

            if(db != null){
                db.close();
            }
        }

        return songIdList;
    }


    //function to get up to 30 song ids as strings from database, sorted by last played time or play count
    public ArrayList<String> getSongIdStrings(String choice) {
        // Same query, zero filter and 30-row cap as getSongIds, but each id comes back as decimal
        // text, so 42 becomes "42".
        ArrayList<String> songIdList = new ArrayList<String>();
        SQLiteDatabase db = null;
        String query ="";
        try {
            if(choice.equalsIgnoreCase("RecentlyPlayed")){
                query = "SELECT  * FROM " + TABLE_SONG_NAME + " ORDER BY "+KEY_LASTPLAYEDTIMESTAMP+" DESC";
            }else if (choice.equalsIgnoreCase("MostPlayed")){
                query = "SELECT  * FROM " + TABLE_SONG_NAME + " ORDER BY "+KEY_COUNT+" DESC";
            }

            Log.d("Input ", "Input Choice is "+choice);
            int count=0;

            db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    int playCount=cursor.getInt(cursor.getColumnIndex(KEY_COUNT));
                    int lastplayed=cursor.getInt(cursor.getColumnIndex(KEY_LASTPLAYEDTIMESTAMP));
                    Log.d("COUNT ", "Count is " + playCount);

                    if ((!choice.equalsIgnoreCase("RecentlyPlayed") || lastplayed != 0) && (!choice.equalsIgnoreCase("MostPlayed") || playCount != 0)) {
                        int songId = cursor.getInt(cursor.getColumnIndex(KEY_SONGID));
                        songIdList.add(String.valueOf(songId));
                        count++;
                    }
                } while ((cursor.moveToNext()) && (count < 30));
            }
            MediaUtils.closeCursor(cursor);
            if(db != null){
                db.close();
            }

        }catch (Exception e){
            MediaUtils.closeCursor(null);

            if(db != null){
                db.close();
            }
        }catch (Throwable e){
            MediaUtils.closeCursor(null);

            if(db != null){
                db.close();
            }
        }

        return songIdList;
    }

    //function to check if song is stored in database
    public boolean isSongStored(long songId) {
         boolean isSongStored= false;
        SQLiteDatabase db = null;
        try {
             db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("Select * from usersonginfotable where songid = " + songId, null);
            // True when at least one row matches or the cursor is null; an empty result or any
            // error leaves false.
            if((cursor ==null) || (cursor.getCount() > 0)){
                MediaUtils.closeCursor(cursor);

                if(db != null) {
                    db.close();
                }
                isSongStored = true;
            }else {
                cursor.close();
                MediaUtils.closeCursor(cursor);
                if (db != null) {
                    db.close();
                }
            }
        }catch (Exception e){
            MediaUtils.closeCursor(null);
            if(db != null){
                db.close();
            }
        }catch (Throwable e){
            MediaUtils.closeCursor(null);
            if(db != null){
                db.close();
            }
        }
        return isSongStored;
    }


}
