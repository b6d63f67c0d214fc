/*
 * Lists the user's playlists from CursorFactory's "playlists" query in a PlaylistAdapter in pick
 * mode, which adds the songs in selectedIdList to a tapped playlist and finishes. The create
 * button instead opens a dialog that makes a new playlist with MediaUtils.createPlaylist and adds
 * the same songs to it.
 */
package com.evterex.musicplayer;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Picks the playlist that the songs in extra selectedIdList go to: one of the user's playlists, or
 * a new one. The songs are added, a toast says so, and the screen closes.
 */
public class PlayListSelectionTest extends AppCompatActivity {

    ArrayList<String> songIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_selection);
        songIds = getIntent().getStringArrayListExtra("selectedIdList");
        String songName = getIntent().getStringExtra("songName");
        // songName is optional; without it a generic title is shown.
        setTitle(songName != null ? "Add '" + songName + "' to a playlist" : "Add to playlist");
        findViewById(R.id.playlistSelectionOuter).setBackgroundColor(ThemeSettings.backgroundColor);

        ArrayList<PlaylistItem> playlists = new ArrayList<>();
        Cursor cursor = CursorFactory.queryByCategory(this, "playlists");
        while (cursor != null && cursor.moveToNext()) {
            // Rows without a name are skipped. The index given to PlaylistItem is the current list
            // size, so indices stay contiguous: rows A, null, B give A index 0 and B index 1.
            if (cursor.getString(1) != null) {
                playlists.add(new PlaylistItem(playlists.size(), cursor.getLong(0), cursor.getString(1)));
            }
        }
        MediaUtils.closeCursor(cursor);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.playlistSelectionRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // No selection listener is passed: in pick mode the adapter handles taps itself, and long
        // presses return false.
        recyclerView.setAdapter(new PlaylistAdapter(null, playlists, this, true, songIds));

        findViewById(R.id.create_new_playlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreatePlaylistDialog();
            }
        });
    }

    private void showCreatePlaylistDialog() {
        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_box, null);
        final EditText edittext = (EditText) promptView.findViewById(R.id.edittext);
        new AlertDialog.Builder(this)
                .setView(promptView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String title = edittext.getText().toString();
                        // A blank or whitespace-only title such as "   " only shows a toast. The
                        // positive button still closes the dialog, so nothing is created and the
                        // user must open the dialog again.
                        if (title.trim().length() == 0) {
                            Toast.makeText(PlayListSelectionTest.this, "You cannot leave the Playlist Title Empty!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Uri playlist = MediaUtils.createPlaylist(title, PlayListSelectionTest.this);
                        // parseId takes the new playlist's id from the last path segment of the
                        // returned content Uri.
                        MediaUtils.addToPlaylist(PlayListSelectionTest.this, ContentUris.parseId(playlist), songIds);
                        // The count is the number of ids passed in, not a count of rows actually
                        // inserted.
                        Toast.makeText(PlayListSelectionTest.this, songIds.size() + " song(s) added to " + title, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                })
                .setNegativeButton("Cancel", null)
                .create().show();
    }
}
