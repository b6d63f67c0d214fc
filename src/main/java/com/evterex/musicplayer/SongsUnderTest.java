/*
 * Builds the song list for one group from the intent. Song id strings come from SongInfoDatabase
 * for the two play-history lists, or from a CursorFactory cursor otherwise; each id is turned into
 * a TrackInfo, and the tracks and their ids go to PlaylistUnderRecyclerAdapter. Only for a
 * Playlist does the adapter get the playlist id and the list get an ItemTouchHelper. onStartDrag
 * forwards to that helper and does nothing when none is attached.
 */
package com.evterex.musicplayer;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs of one album, artist, genre or playlist (extra X, with the group's id), or of a
 * built-in list (X = RecentlyAdded, MostPlayed or RecentlyPlayed), titled with the extra title.
 * Only a user playlist can be reordered by dragging.
 */
public class SongsUnderTest extends AppCompatActivity implements PlaylistUnderRecyclerAdapter.DragStartListener {

    ItemTouchHelper itemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.songs_under_test);
        String kind = getIntent().getStringExtra("X");
        // -1 when the extra is missing; the history lists and RecentlyAdded do not use it.
        Long id = getIntent().getLongExtra("id", -1);
        setTitle(getIntent().getStringExtra("title"));

        ArrayList<String> ids;
        if (kind.equals("MostPlayed") || kind.equals("RecentlyPlayed")) {
            ids = SongInfoDatabase.getInstance(this).getSongIdStrings(kind);
        } else {
            ids = new ArrayList<>();
            Cursor cursor = kind.equals("RecentlyAdded") ? CursorFactory.queryByCategory(this, kind)
                    : CursorFactory.queryChildrenByKind(this, id, kind.toLowerCase());
            // The RecentlyAdded cursor is read by its _id column; the children query is expected
            // to put the song id in column 0.
            int idColumn = kind.equals("RecentlyAdded") ? cursor.getColumnIndex("_id") : 0;
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(idColumn));
            }
            MediaUtils.closeCursor(cursor);
        }
        List<TrackInfo> tracks = new ArrayList<>();
        ArrayList<String> trackIds = new ArrayList<>();
        for (String songId : ids) {
            TrackInfo track = MediaUtils.getTrackInfo(songId, this);
            // Ids without a track are dropped from both lists together, so trackIds stays at the
            // same indexes as tracks.
            if (track != null) {
                tracks.add(track);
                trackIds.add(songId);
            }
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.songsUnderRecycler);
        recyclerView.setBackgroundColor(ThemeSettings.backgroundColor);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A null playlist id marks the list as not a user playlist.
        PlaylistUnderRecyclerAdapter adapter = new PlaylistUnderRecyclerAdapter(tracks, trackIds, this, this,
                kind.equals("Playlist") ? id : null);
        recyclerView.setAdapter(adapter);
        if (kind.equals("Playlist")) {
            itemTouchHelper = new ItemTouchHelper(new DragSwipeCallback(adapter, false, false));
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        if (itemTouchHelper != null) {
            itemTouchHelper.startDrag(viewHolder);
        }
    }
}
