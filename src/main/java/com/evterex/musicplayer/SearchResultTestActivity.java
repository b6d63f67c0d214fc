/*
 * Lets the user search the device's audio library and shows the matches in one sectioned list.
 * Each query change or submit longer than one character calls runSearch, which clears the shared
 * result lists, fills songs and the id lists from MediaStore and, for the "general" reason, also
 * fills albums and artists. populateResults then builds a new SectionedMediaAdapter over those
 * same lists. onCreate must run before any search, since it creates the lists and sets the reason
 * read from the launching intent.
 */
package com.evterex.musicplayer;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SearchResultTestActivity extends android.support.v7.app.AppCompatActivity
        implements ItemSelectionListener {
    RecyclerView resultList;
    String searchReason;
    Toolbar toolbar;

    /**
     * Parallel to songs: the entry at index i of each id list belongs to the track at index i, so
     * duplicates occur when several tracks share an album or artist.
     */
    ArrayList<String> songIds = null;
    ArrayList<String> albumIds = null;
    ArrayList<String> artistIds = null;

    ArrayList<TrackInfo> songs;
    ArrayList<PlaylistEntry> artists;
    ArrayList<MediaItem> albums;
    Typeface typeface;

    RelativeLayout outerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_result_test);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Regular.otf");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        outerLayout = (RelativeLayout)findViewById(R.id.outerWindow);

        // Theme index 2 draws a decoded bitmap sized to the screen behind the content; any other
        // theme paints a solid color on the outer layout instead.
        if(ThemeSettings.themeIndex == 2) {
            Bitmap bg = MediaUtils.decodeBitmap(R.drawable.main_bg_1, MediaUtils.screenWidth, MediaUtils.screenHeight, getBaseContext());
            ImageView bgImg = (ImageView)findViewById(R.id.outer_bg);
            bgImg.setImageBitmap(bg);
        }
        else {
            outerLayout.setBackgroundColor(ThemeSettings.backgroundColor);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // May be null if the intent carries no "reason" extra; runSearch calls equals on it.
        searchReason = getIntent().getStringExtra("reason");
        songIds = new ArrayList<String>();
        albumIds = new ArrayList<String>();
        artistIds = new ArrayList<String>();
        resultList = (RecyclerView) findViewById(R.id.search_result_recycler);
        resultList.setHasFixedSize(true);
        LinearLayoutManager layoutMgr = new LinearLayoutManager(SearchResultTestActivity.this);
        layoutMgr.setOrientation(android.support.v7.widget.LinearLayoutManager.VERTICAL);
        resultList.setLayoutManager(layoutMgr);
        albums = new ArrayList<MediaItem>();
        songs = new ArrayList<TrackInfo>();
        artists = new ArrayList<PlaylistEntry>();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.searchview_layout, menu);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Regular.otf");
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        TextView queryText = (TextView) searchView.findViewById(R.id.search_src_text);
        if (queryText != null)
            queryText.setTypeface(typeface);

        // auto-expand the SearchView
        searchView.setIconified(false);
        // Links the view to the searchable configuration for this activity's component.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries of zero or one character are ignored; returning true marks the submit as
                // handled either way.
                if (query.length() > 1) {
                    runSearch(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Searches on every keystroke once the text has two or more characters, so each
                // change reruns all queries and rebuilds the adapter.
                if (query.length() > 1) {
                    runSearch(query);
                }
                return true;
            }
        });
        return true;
    }

    /**
     * Section start indexes follow a flat list ordered albums, artists, tracks. With 2 albums, 3
     * artists and 5 songs the headings start at 0, 2 and 5; with no albums the artist heading
     * starts at 0, because numAlbums is then 0. Empty groups get no heading.
     */
    public void populateResults() {
        int numAlbums = albums.size();
        int numArtists = artists.size();
        int numSongs = songs.size();
        int startIdx = 0;
        List<SectionedMediaAdapter.Section> sections = new ArrayList<SectionedMediaAdapter.Section>();
        if(numAlbums > 0) {
            sections.add(new SectionedMediaAdapter.Section(0, "ALBUMS"));
        }
        if(numArtists > 0) {
            startIdx = numAlbums;
            sections.add(new SectionedMediaAdapter.Section(startIdx, "ARTISTS"));
        }
        if(numSongs > 0) {
            startIdx = numAlbums + numArtists;
            sections.add(new SectionedMediaAdapter.Section(startIdx, "TRACKS"));
        }
        // A zero-length array would also work with toArray; sizing it exactly lets toArray fill
        // this one instead of allocating another.
        SectionedMediaAdapter.Section[] dummy = new SectionedMediaAdapter.Section[sections.size()];
        // Built anew on each search and given the lists themselves, which runSearch clears and
        // refills before the next call.
        SectionedMediaAdapter mediaAdapter = new SectionedMediaAdapter(this, R.layout.search_result_heading_inner, R.id.search_heading,
                searchReason, songs, songIds, artists, albums, this);
        mediaAdapter.setSections(sections.toArray(dummy));
        resultList.setAdapter(mediaAdapter);
    }

    /**
     * Clears all six lists first so results never mix with a previous query.
     */
    public void runSearch(String query) {
        songIds.clear();
        artistIds.clear();
        albumIds.clear();
        songs.clear();
        albums.clear();
        artists.clear();
        // Wraps the query for a substring match: "ab" becomes "%ab%". Passing it as a selection
        // argument keeps the user's text out of the SQL string, though % or _ typed by the user
        // still act as wildcards.
        String likePattern = "%" + query + "%";
        // Whatever duration condition DurationFilters supplies is ANDed with a match on title,
        // artist or album.
        String filterString = DurationFilters.minDurationFilter() + " AND (title LIKE ? OR " +
                "artist LIKE ? OR album LIKE ?)";
        Cursor cursor =
                getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.ALBUM,
                                MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media._ID,
                                MediaStore.Audio.Media.DURATION,
                                MediaStore.Audio.Media.DATA,
                                MediaStore.Audio.Media.ALBUM_ID,
                                MediaStore.Audio.Media.ARTIST_ID},
                        filterString, new String[]{likePattern, likePattern, likePattern},
                        MediaStore.Audio.Media.TITLE + " ASC");
        // Counts only rows that were fully read, so track positions stay contiguous even when a
        // row is skipped.
        int numSongs = 0;
        while (cursor != null && cursor.moveToNext()) {
            // Any exception while reading a row, such as a duration that Long.parseLong cannot
            // parse, drops just that row and the loop goes on.
            try {
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String trackId = String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                String songPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                String albumId = String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
                String artistId = String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
                TrackInfo track = new TrackInfo(numSongs, trackId, name,
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                        MediaUtils.formatDuration(
                                Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)))), songPath);
                songs.add(track);
                songIds.add(trackId);
                albumIds.add(albumId);
                artistIds.add(artistId);
                numSongs++;
            } catch (Exception e) {

            }
        }
        MediaUtils.closeCursor(cursor);
        // Only the "general" reason adds album and artist groups; any other reason shows tracks
        // alone.
        if (searchReason.equals("general")) {
            int numAlbums = 0;
            // Displays matching albums
            Cursor matchingAlbums = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS, MediaStore.Audio.Albums.ALBUM_ART}, "album LIKE ?", new String[]{likePattern},
                    MediaStore.Audio.Albums.ALBUM + " ASC");
            // Columns are read by their position in the projection above: 0 id, 1 album, 2 artist,
            // 3 track count, 4 art.
            while (matchingAlbums != null && matchingAlbums.moveToNext()) {
                Long albumId = matchingAlbums.getLong(0);
                String albumIdString = albumId.toString();
                // Keeps an album only if it both matches the query by name and owns at least one
                // matching track found above.
                if (albumIds.contains(albumIdString)) {
                    String albumTitle = matchingAlbums.getString(1);
                    String albumArtist = matchingAlbums.getString(2);
                    String albumArt = matchingAlbums.getString(4);
                    int numTracks = matchingAlbums.getInt(3);
                    albums.add(new MediaItem(numAlbums, albumId, albumTitle, albumArtist, albumArt, numTracks));
                    numAlbums++;
                }
            }
            MediaUtils.closeCursor(matchingAlbums);
            // Displays matching artists
            Cursor matchingArtists = getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_TRACKS, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS}, "artist LIKE ?", new String[]{likePattern},
                    MediaStore.Audio.Artists.ARTIST + " ASC");
            int numArtists = 0;
            // Projection positions here are 0 id, 1 name, 2 track count, 3 album count.
            while (matchingArtists != null && matchingArtists.moveToNext()) {
                Long artistId = matchingArtists.getLong(0);
                String artistIdString = artistId.toString();
                // Keeps an artist only if one of the matching tracks belongs to it, as with
                // albums.
                if (artistIds.contains(artistIdString)) {
                    String artistName = matchingArtists.getString(1);
                    int numTracks = matchingArtists.getInt(2);
                    artists.add(new PlaylistEntry(numArtists, artistId, artistName, matchingArtists.getInt(3), numTracks));
                    numArtists++;
                }
            }
            MediaUtils.closeCursor(matchingArtists);
        }
        // Runs even when every query returned nothing, leaving an adapter with no sections.
        populateResults();
    }

    @Override
    public void onItemSelected(int position) {

    }

    @Override
    public boolean onItemLongPressed(int position) {
        return false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow acts as the back key; true is returned for every item, handled or
        // not.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }
}
