/*
 * Lets the user edit a track's title, album, artist and genre, or rename an album, and attach a
 * new album art image, writing the changes into the MediaStore. The intent extras choose the mode:
 * a song id with no album id means track mode, and an album id plus name means album mode.
 * onCreate fills the form and art previews, the image picker stores a file path in albumArtPath
 * through onActivityResult, and the done menu item runs saveChanges. saveChanges updates the
 * provider, re-reads the album id into albumId, calls updateAlbumArt, refreshes the media store
 * and song list, finishes, and recreates MediaUtils.currentActivity.
 */
package com.evterex.musicplayer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.HashMap;

public class EditInfoActivity extends AppCompatActivity {

    LinearLayout innerLayout, fullLayout;
    ScrollView outerWindow;
    Typeface typeface;
    ImageView outerBlurArtView, innerArtView;
    EditText titleEdit, albumEdit, artistEdit, genreEdit;
    Button cancelButton;
    TextView editTitleLabel, albumLabel, artistLabel, genreLabel, touchToEditLabel;
    /**
     * Request code sent with the image picker intent; onActivityResult only treats a result as a
     * picked image when the code matches.
     */
    int pickImageRequestCode = 1007;
    /**
     * File path of the art to save. It is filled from the existing art in onCreate, or from the
     * picked image, and passed to updateAlbumArt.
     */
    String albumArtPath = null;
    /**
     * albumId of -1 selects track mode. In saveChanges it is overwritten with the re-read album
     * id, which updateAlbumArt then uses. originalAlbumId is the album before editing, and
     * albumMediaId is one track of the album in album mode.
     */
    long albumId = -1, originalAlbumId, albumMediaId;
    String songId = null, albumName = null;
    /**
     * Boxed so it stays null when no genre lists the song.
     */
    Long genreId;
    /**
     * Side of the art previews in pixels, computed once in onCreate.
     */
    float artSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editinfo_dialog_box);
        Intent newIntent = getIntent();
        // The song id is kept as a string because it goes straight into query selection arguments;
        // the album id defaults to -1 when the extra is absent.
        songId = newIntent.getExtras().getString("editSongId", null);
        albumId = newIntent.getLongExtra("editAlbumId", -1);
        albumName = newIntent.getExtras().getString("editAlbumName", null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Regular.otf");
        // Converts 256 dp to pixels using the screen density; at density 2.0 this gives 512 px.
        // The value is cast to int for each Glide override call.
        artSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 256, getResources().getDisplayMetrics());

        //initialising and styling the views and layouts
        outerWindow = (ScrollView) findViewById(R.id.outerWindow);
        // theme mode 2 draws a background image behind a translucent layer
        if(ThemeSettings.themeIndex == 2) {
            outerWindow.setBackgroundResource(R.drawable.main_bg_1);
            innerLayout = (LinearLayout) findViewById(R.id.edit_info_inner);
            innerLayout.setBackgroundColor(Color.parseColor("#77000000"));
            fullLayout = (LinearLayout) findViewById(R.id.edit_info_full);
            fullLayout.setBackgroundColor(ThemeSettings.backgroundColor);
        }
        else
            outerWindow.setBackgroundColor(ThemeSettings.backgroundColor);
        outerBlurArtView = (ImageView) findViewById(R.id.outer_blur_edit_album_art);
        innerArtView = (ImageView) findViewById(R.id.inner_edit_album_art);
        titleEdit = (EditText) findViewById(R.id.edittext_title);
        titleEdit.setTypeface(typeface);
        titleEdit.setTextColor(ThemeSettings.textColor);
        titleEdit.setHintTextColor(ThemeSettings.hintColor);
        albumEdit = (EditText) findViewById(R.id.edittext_album);
        albumEdit.setTypeface(typeface);
        albumEdit.setHintTextColor(ThemeSettings.hintColor);
        albumEdit.setTextColor(ThemeSettings.textColor);
        artistEdit = (EditText) findViewById(R.id.edittext_artist);
        artistEdit.setTypeface(typeface);
        artistEdit.setTextColor(ThemeSettings.textColor);
        artistEdit.setHintTextColor(ThemeSettings.hintColor);
        genreEdit = (EditText) findViewById(R.id.edittext_genre);
        genreEdit.setTypeface(typeface);
        genreEdit.setTextColor(ThemeSettings.textColor);
        genreEdit.setHintTextColor(ThemeSettings.hintColor);
        editTitleLabel = (TextView) findViewById(R.id.edit_title);
        editTitleLabel.setTypeface(typeface);
        editTitleLabel.setTextColor(ThemeSettings.hintColor);
        albumLabel = (TextView) findViewById(R.id.edit_album);
        albumLabel.setTypeface(typeface);
        albumLabel.setTextColor(ThemeSettings.hintColor);
        artistLabel = (TextView) findViewById(R.id.edit_artist);
        artistLabel.setTypeface(typeface);
        artistLabel.setTextColor(ThemeSettings.hintColor);
        genreLabel = (TextView) findViewById(R.id.edit_genre);
        genreLabel.setTypeface(typeface);
        genreLabel.setTextColor(ThemeSettings.hintColor);
        touchToEditLabel = (TextView) findViewById(R.id.touch_to_edit_label);
        touchToEditLabel.setTextColor(ThemeSettings.hintColor);
        cancelButton = (Button) findViewById(R.id.edit_info_cancel);
        cancelButton.setTypeface(typeface);
        // Cancel asks for confirmation. Yes finishes without saving anything, and No just
        // dismisses the dialog.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(EditInfoActivity.this)
                        .setTitle("Confirm")
                        .setMessage("Are you sure you want to discard the changes?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Nothing Happens
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        // Both art views open the same image picker, so tapping either preview changes the art.
        outerBlurArtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAlbumArt();
            }
        });
        innerArtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAlbumArt();
            }
        });

        // Track mode: a song id was given and no album id.
        if (songId != null && albumId == -1) {
            //First, let's get the Image - Album Art
            TrackInfo currentTrack = MediaUtils.getTrackInfo(songId, getApplicationContext());
            if(currentTrack != null) {
                // This local variable shadows the field, so the field albumArtPath is still null
                // when it is checked further down.
                String albumArtPath = MediaUtils.getAlbumArtPath(currentTrack.getAlbumId(), this);
                if(albumArtPath != null) {
                    try {
                        // The inner view is center-cropped. The outer view is loaded uncropped and
                        // without animation. A failed load falls back to the default drawable, and
                        // the catches keep a load error or out-of-memory error from crashing the
                        // screen.
                        Glide.with(this).load(Uri.parse("file://" + albumArtPath)).error(R.drawable.music_default).centerCrop().override((int) artSize, (int) artSize).into(innerArtView);
                        Glide.with(this).load(Uri.parse("file://" + albumArtPath)).error(R.drawable.music_default).override((int) artSize, (int) artSize).dontAnimate().into(outerBlurArtView);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // With no art on file, both previews show the default music drawable.
                    Glide.with(this).load(Integer.valueOf(R.drawable.music_default)).centerCrop().override((int) artSize, (int) artSize).into(innerArtView);
                    Glide.with(this).load(Integer.valueOf(R.drawable.music_default)).override((int) artSize, (int) artSize).dontAnimate().into(outerBlurArtView);
                }
            }

            //Now, for other information
            String[] projection = new String[]{
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST,
            };
            ContentResolver musicResolver = getApplicationContext().getContentResolver();
            // Looks up the single row with this _ID. Columns 0, 1 and 2 are title, album and
            // artist, in projection order.
            Cursor cursor = musicResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Audio.Media._ID + " = ?",
                    new String[]{songId},
                    null);
            // songGenre stays "" when no genre contains the song, so the genre field then shows
            // empty.
            String songTitle, songAlbum, songArtist, songGenre = "";
            // With no matching row there is nothing to edit. The return is needed because finish()
            // does not stop the rest of onCreate from running.
            if (cursor == null || cursor.getCount() <= 0) {
                Toast.makeText(this, "Sorry. There seems to be a problem in retrieving the info of the song. ", Toast.LENGTH_SHORT).show();
                MediaUtils.closeCursor(cursor);
                finish();
                return;
            } else {
                // A fresh cursor sits before the first row, so moveToNext lands on row 0.
                cursor.moveToNext();
                songTitle = cursor.getString(0);
                songAlbum = cursor.getString(1);
                songArtist = cursor.getString(2);
                MediaUtils.closeCursor(cursor);
            }

            // now for genre: collect all genres, then find the one that has this song among its members
            Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
            // Maps each genre id, as text, to its name. HashMap iteration order is unspecified, so
            // if the song belongs to several genres, whichever is visited first wins.
            HashMap<String, String> genrelist = new HashMap<>();
            cursor = musicResolver.query(uri,
                    new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null, null, null);
            if (cursor == null) {
                Toast.makeText(this, "Sorry. There seems to be a problem in retrieving the info of the song. ", Toast.LENGTH_SHORT).show();
                MediaUtils.closeCursor(cursor);
                finish();
                return;
            } else {
                String genreid, genrestr;
                // On an empty cursor, isAfterLast is already true, so the loop adds nothing and
                // genrelist stays empty.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    genreid = cursor.getString(0);
                    genrestr = cursor.getString(1);
                    genrelist.put(genreid, genrestr);
                    cursor.moveToNext();
                }
                MediaUtils.closeCursor(cursor);
            }
            for (String entry : genrelist.keySet()) {
                // Asks each genre's member list whether it contains this song id. LIKE with no
                // wildcard characters matches the id text exactly.
                Cursor cursor1 = musicResolver.query(MediaUtils.getGenreMembersUri(entry),
                        new String[]{MediaStore.Audio.Media.DATA},
                        MediaStore.Audio.Media._ID + " LIKE ?",
                        new String[]{songId},
                        null);
                if (cursor1 == null || cursor1.getCount() == 0) {
                    // song is not in this genre
                    MediaUtils.closeCursor(cursor1);
                } else {
                    songGenre = genrelist.get(entry);
                    // Remembers the matching genre id for the genre rename in saveChanges; break
                    // stops after the first hit.
                    genreId = Long.parseLong(entry);
                    MediaUtils.closeCursor(cursor1);
                    break;
                }
            }
            titleEdit.setText(songTitle);
            albumEdit.setText(songAlbum);
            artistEdit.setText(songArtist);
            genreEdit.setText(songGenre);

            // remember the song's current album id
            cursor = CursorFactory.queryItemsByKind(EditInfoActivity.this, Long.parseLong(songId), "track");
            if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                originalAlbumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                // Because of the shadowing above, the field is null here and receives the album's
                // existing art path. updateAlbumArt then re-inserts that same art when the user
                // picks no new image.
                if(albumArtPath == null)
                    albumArtPath = MediaUtils.getAlbumArtPath(String.valueOf(originalAlbumId), this);
                MediaUtils.closeCursor(cursor);
            }
        }
        // for the album info. show up
        else if (albumId != -1 && albumName != null) {
            // Album mode: the given album id is both the original and the working id.
            originalAlbumId = albumId;
            if(albumArtPath == null)
                albumArtPath = MediaUtils.getAlbumArtPath(String.valueOf(originalAlbumId), this);
            // The first column of the first child row is kept as albumMediaId. After a rename,
            // saveChanges reads the album id back through that track.
            Cursor cursor = CursorFactory.queryChildrenByKind(getApplicationContext(), albumId, "album");
            if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                albumMediaId = cursor.getLong(0);
                MediaUtils.closeCursor(cursor);
            }

            // Only the album name can be edited in this mode, so the other labels and fields are
            // hidden.
            editTitleLabel.setVisibility(View.GONE);
            titleEdit.setVisibility(View.GONE);
            artistLabel.setVisibility(View.GONE);
            artistEdit.setVisibility(View.GONE);
            genreLabel.setVisibility(View.GONE);
            genreEdit.setVisibility(View.GONE);
            albumEdit.setText(albumName);
            // This local variable shadows the field, which was already set a few lines above.
            String albumArtPath = MediaUtils.getAlbumArtPath(String.valueOf(albumId), this);
            if(albumArtPath != null) {
                try {
                    Glide.with(this).load(Uri.parse("file://" + albumArtPath)).error(R.drawable.music_default).centerCrop().override((int) artSize, (int) artSize).dontAnimate().into(innerArtView);
                    Glide.with(this).load(Uri.parse("file://" + albumArtPath)).error(R.drawable.music_default).override((int) artSize, (int) artSize).dontAnimate().into(outerBlurArtView);
                }
                catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
            else {
                Glide.with(this).load(Integer.valueOf(R.drawable.music_default)).override((int) artSize, (int) artSize).into(innerArtView);
                Glide.with(this).load(Integer.valueOf(R.drawable.music_default)).override((int) artSize, (int) artSize).dontAnimate().into(outerBlurArtView);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menut_edit_info, menu);
        // Returning true shows the menu, whose done item is handled in onOptionsItemSelected.
        return true;
    }


    void saveChanges() {
        // Track mode save; it uses the same condition as onCreate, so the mode cannot change
        // between loading and saving.
        if (songId != null && albumId == -1) {
            String title = titleEdit.getText().toString();
            // A blank or whitespace-only title only shows a toast. Nothing is written, and the
            // screen stays open for correction.
            if (title.trim().length() <= 0) {
                Toast.makeText(EditInfoActivity.this, "You cannot leave the Track Title Empty!", Toast.LENGTH_SHORT).show();
            } else {
                String album = albumEdit.getText().toString();
                String artist = artistEdit.getText().toString();
                String genre = genreEdit.getText().toString();

                ContentValues songValues = new ContentValues();
                ContentResolver musicProviderUpdater = getApplicationContext().getContentResolver();
                Uri musicProviderUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                songValues.put(MediaStore.Audio.AudioColumns.TITLE, title);
                songValues.put(MediaStore.Audio.AudioColumns.ALBUM, album);
                songValues.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
                // Writes title, album and artist to the row whose _ID matches the song id. The
                // number of rows updated is not checked.
                musicProviderUpdater.update(musicProviderUri, songValues, MediaStore.Audio.Media._ID + " LIKE ?", new String[]{songId});

                Uri genreProviderUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
                ContentValues genreValues = new ContentValues();
                genreValues.put(MediaStore.Audio.Genres.NAME, genre);
                // Renames the genre row the song was found in. That name belongs to the genre
                // itself, so every member of the genre sees the new name.
                getApplicationContext().getContentResolver().update(genreProviderUri, genreValues, MediaStore.Audio.Genres._ID + " LIKE \"" + genreId + "\"", null);

                try {
                    // Reads the track's album id again after the update, then compares it with
                    // originalAlbumId to see whether the album changed.
                    Cursor cursor = CursorFactory.queryItemsByKind(EditInfoActivity.this, Long.parseLong(songId), "track");
                    if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        // From here on albumId holds the re-read id, and updateAlbumArt attaches
                        // the art to that album.
                        albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        MediaUtils.closeCursor(cursor);
                        if(originalAlbumId != albumId) {
                            // move the edited track to the new album id
                            ContentValues values = new ContentValues();
                            try {
                                ContentResolver resolver = getApplicationContext().getContentResolver();
                                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                // Writes the re-read album id back onto the edited track's row.
                                values.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
                                // Only the edited track moves; the other tracks of the old album
                                // keep their album.
                                resolver.update(uri, values, MediaStore.Audio.Media._ID + " = ?", new String[]{songId});
                            }
                            catch (Exception e) {
                                // If this write fails, the text edits are already saved. The media
                                // store and song list are still refreshed, the screen closes with
                                // a partial-success toast, and the return skips the art update.
                                MediaUtils.refreshMediaStore(getApplicationContext());
                                PlayHelperFunctions.refreshSongList();
                                Toast.makeText(EditInfoActivity.this, "Track Info Updated, but its album art could not be saved!", Toast.LENGTH_SHORT).show();
                                finish();
                                if (MediaUtils.currentActivity != null) {
                                    MediaUtils.currentActivity.recreate();
                                }
                                return;
                            }
                        }
                        // Attaches either the picked image or the album's earlier art to the
                        // possibly new album id.
                        updateAlbumArt(albumArtPath);
                    }
                }
                catch (Exception e) {
                    // Any failure in the album id lookup or the art update, including a parse
                    // error, ends the same way as the inner catch. The metadata has already been
                    // written by this point.
                    MediaUtils.refreshMediaStore(getApplicationContext());
                    PlayHelperFunctions.refreshSongList();
                    Toast.makeText(EditInfoActivity.this, "Track Info Updated, but its album art could not be saved!", Toast.LENGTH_SHORT).show();
                    finish();
                    if (MediaUtils.currentActivity != null) {
                        MediaUtils.currentActivity.recreate();
                    }
                    return;
                }
                // Refreshes the media store and the in-memory song list before closing. Recreating
                // the activity recorded in MediaUtils.currentActivity makes it reload and show the
                // edited data.
                MediaUtils.refreshMediaStore(getApplicationContext());
                PlayHelperFunctions.refreshSongList();
                Toast.makeText(EditInfoActivity.this, "Track Info Updated!", Toast.LENGTH_SHORT).show();
                finish();
                if (MediaUtils.currentActivity != null) {
                    MediaUtils.currentActivity.recreate();
                }
            }
        }
        else if (albumId != -1 && albumName != null) {
            String albumNewName = albumEdit.getText().toString();
            // A blank album name is rejected with a toast and nothing is written.
            if (albumNewName.trim().length() <= 0) {
                Toast.makeText(EditInfoActivity.this, "You cannot leave the ALbum Title Empty!", Toast.LENGTH_SHORT).show();
            } else {
                ContentValues songValues = new ContentValues();
                ContentResolver musicProviderUpdater = getApplicationContext().getContentResolver();
                Uri musicProviderUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                songValues.put(MediaStore.Audio.AudioColumns.ALBUM, albumNewName);
                // Renames the album on every track whose ALBUM_ID matches. The id is placed inside
                // quotes in the selection string rather than passed as an argument.
                musicProviderUpdater.update(musicProviderUri, songValues, MediaStore.Audio.Media.ALBUM_ID + " LIKE \"" + albumId + "\"", null);
                try {
                    // Reads the album id back through the track remembered in albumMediaId, so the
                    // art goes to whatever id the album has after the rename.
                    Cursor cursor = CursorFactory.queryItemsByKind(EditInfoActivity.this, albumMediaId, "track");
                    if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        MediaUtils.closeCursor(cursor);
                        updateAlbumArt(albumArtPath);
                    }
                }
                catch (Exception e) {
                    // Unlike track mode, an art failure here only shows a toast, and the method
                    // still refreshes, confirms and finishes.
                    Toast.makeText(EditInfoActivity.this, "Sorry. The album art could not be saved!", Toast.LENGTH_SHORT).show();
                }
                MediaUtils.refreshMediaStore(getApplicationContext());
                PlayHelperFunctions.refreshSongList();
                Toast.makeText(EditInfoActivity.this, "AlbumInfo Updated!", Toast.LENGTH_SHORT).show();
                finish();
                if (MediaUtils.currentActivity != null) {
                    MediaUtils.currentActivity.recreate();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back closes the screen only when the user confirms
        // the discard.
        new AlertDialog.Builder(EditInfoActivity.this)
                .setTitle("Confirm")
                .setMessage("Are you sure you want to discard the changes?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up arrow goes through the same discard confirmation as Back.
                onBackPressed();
                break;
            case R.id.done_edit_info:
                saveChanges();
                break;
            default:
                break;
        }
        // Returns true for every item, so no selection is passed on to other handlers.
        return true;
    }

    public void pickAlbumArt() {
        // Opens a picker over images in external storage; the chosen image comes back to
        // onActivityResult under pickImageRequestCode.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, pickImageRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A null result, for example after backing out of the picker, and any other request
            // code both end up in the "haven't picked" toast.
            if (requestCode == pickImageRequestCode && data!=null) {
                String dataColumn = MediaStore.Images.Media.DATA;
                String[] projection = {dataColumn};
                String pickedImagePath;
                // Resolves the picked content URI to a file path through the DATA column. Any
                // exception here, including from a null cursor, is caught below and shows
                // "Something went wrong".
                Cursor cursor = this.getContentResolver().query(data.getData(), projection, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(projection[0]);
                pickedImagePath = cursor.getString(columnIndex);
                // The field is replaced before the length check. A null or one-character path
                // still overwrites the earlier path but leaves the previews unchanged.
                albumArtPath = pickedImagePath;
                MediaUtils.closeCursor(cursor);
                if(albumArtPath != null && albumArtPath.length() > 1) {
                    try {
                        // Shows the picked image in both previews right away. Nothing is written
                        // to the provider until saveChanges calls updateAlbumArt.
                        Glide.with(this).load(Uri.parse("file://" + albumArtPath)).error(R.drawable.music_default).centerCrop().override((int) artSize, (int) artSize).into(innerArtView);
                        Glide.with(this).load(Uri.parse("file://" + albumArtPath)).error(R.drawable.music_default).override((int) artSize, (int) artSize).dontAnimate().into(outerBlurArtView);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.makeText(EditInfoActivity.this, "You haven't picked an Image", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(EditInfoActivity.this, "Something went wrong", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            Log.d("AlbumArt Changer", "Error is " + e.getMessage());
        }
    }

    /**
     * Replaces the album art entry of the current albumId field, not of a value passed in, with a
     * row pointing at the given file path. It deletes the old row first, then inserts the new one.
     */
    public void updateAlbumArt(String albumArtPath) {
        ContentValues values = new ContentValues();
        ContentResolver resolver = getContentResolver();
        Uri uri = Uri.parse("content://media/external/audio/albumart");

        // Deleting first leaves at most this one art row per album after the insert. The logged
        // count is 0 when the album had no art row.
        int deletedCount = resolver.delete(ContentUris.withAppendedId(uri, albumId), null, null);
        Log.d("ALbumArt", "No of album arts deleted is " + deletedCount);

        // The new row links the album id to the image file through the provider's album_id and
        // _data columns.
        values.put("album_id", albumId);
        values.put("_data", albumArtPath);
        Uri insertedUri = resolver.insert(uri,values);
        Log.d("ALbumArt", "Inserted Uri is " + insertedUri);

        // insert returns null when no row was created. Only a successful insert sets the shared
        // flag that PlayActivity reads to learn the art changed.
        if(insertedUri != null) {
            PlayActivity.albumArtChanged = true;
        }
    }
}
