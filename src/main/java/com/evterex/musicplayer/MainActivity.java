/*
 * Builds the main screen: a ViewPager of five library tabs, a bottom bar with
 * PlaybackState.currentTitle and a play/pause toggle, a floating button that rebuilds songIdMap
 * and plays all its ids shuffled, and an options menu leading to the other screens. Static fields
 * expose the application context, the action-mode flag, the bottom bar and the path-to-id map to
 * other classes. Between onResume and onPause, a receiver for the "updateWidgetLayout" broadcast
 * refreshes the bottom bar; onPause also saves preferences. onResume recreates the activity when
 * the theme or album view setting has changed since onCreate.
 */
package com.evterex.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The launcher: tabs over the library, a bottom bar with the current song, a button that plays
 * every song shuffled, and the options menu to the other screens.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Holds the application context, not the activity, so it stays valid across recreate.
     */
    static Context context;
    /**
     * True while a tab's multi-select action mode is open; row taps then select instead of open.
     */
    static boolean actionModeActive = false;
    /**
     * Collapsed to height 0 while an action mode is open and restored to bottomBarHeight after.
     */
    static View bottomBar;
    /**
     * Read from the layout params in onCreate, before any action mode can collapse the bar.
     */
    static int bottomBarHeight;
    /**
     * Audio file path to song id, for every song of the library.
     */
    static HashMap<String, String> songIdMap = new HashMap<>();

    /**
     * The order must match the cases in TabsAdapter.getItem, and the array length sets the tab
     * count.
     */
    static final String[] tabTitles = {"Albums", "Artists", "Genres", "Playlists", "Folders"};

    TextView titleView;
    ImageView playPauseButton;
    /**
     * The theme and album view this screen was made with; a change in Settings recreates it.
     */
    int shownTheme;
    int shownAlbumView;

    /**
     * Registered in onResume and unregistered in onPause, so it updates the views only while they
     * are on screen.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBottomBar();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        shownTheme = ThemeSettings.themeIndex;
        shownAlbumView = PlayerState.albumViewType;
        // The permission request is asynchronous; the rest of onCreate, including the song query,
        // runs without waiting for the answer.
        ActivityCompat.requestPermissions(this, AlbumArtHelper.storagePermissions, 1);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        loadSongIdMap();

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        bottomBar = findViewById(R.id.bottomBar);
        // The height is saved here so it can be restored after being collapsed to 0.
        bottomBarHeight = bottomBar.getLayoutParams().height;
        titleView = (TextView) findViewById(R.id.bottom_bar_title);
        playPauseButton = (ImageView) findViewById(R.id.bottom_bar_play_pause);
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PlayActivity.class));
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlayerState.isPlaying) {
                    PlayHelperFunctions.pause();
                } else {
                    PlayHelperFunctions.play();
                }
                // Tells other listeners that the play state changed after the toggle.
                PlayHelperFunctions.notifyStateChanged();
            }
        });
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the map first, so songs added or removed since onCreate are included.
                loadSongIdMap();
                // With shuffle on, the start index is reset to 0 and the map's iteration order has
                // no effect.
                MediaUtils.play(MainActivity.this, new ArrayList<>(songIdMap.values()), 0, true);
                // Refreshed right away instead of waiting for a broadcast.
                updateBottomBar();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(stateReceiver, new IntentFilter("updateWidgetLayout"));
        updateBottomBar();
        // After Settings changes the theme, returning here recreates the screen, and onCreate
        // records the new values.
        if (shownTheme != ThemeSettings.themeIndex || shownAlbumView != PlayerState.albumViewType) {
            recreate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(stateReceiver);
        // Saves on every pause, so queue and settings survive if the process is killed while in
        // the background.
        MediaUtils.savePreferences(getApplicationContext());
    }

    void updateBottomBar() {
        titleView.setText(PlaybackState.currentTitle);
        playPauseButton.setImageResource(PlayerState.isPlaying ? R.drawable.pause : R.drawable.play);
    }

    /**
     * Fills songIdMap from the library's tracks.
     */
    void loadSongIdMap() {
        // A new map is assigned instead of clearing the old one, so code still holding the old map
        // keeps its contents.
        songIdMap = new HashMap<>();
        Cursor cursor = CursorFactory.queryByCategory(this, "tracks");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Keyed by file path (_data), with the _id as value; if two rows share a path, the
                // later one wins.
                songIdMap.put(cursor.getString(cursor.getColumnIndex("_data")),
                        cursor.getString(cursor.getColumnIndex("_id")));
            }
            MediaUtils.closeCursor(cursor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                startActivity(new Intent(this, SearchResultTestActivity.class).putExtra("reason", "general"));
                return true;
            case R.id.action_now_playing:
                startActivity(new Intent(this, NowPlayingListTest.class));
                return true;
            case R.id.action_cutter:
                startActivity(new Intent(this, CutterListActivity.class));
                return true;
            case R.id.action_equalizer:
                // Mode 0 opens the app's own equalizer. Any other value opens the system effect
                // panel with this package name, plus the player's audio session when a player
                // exists.
                if (PlayerState.equalizerMode == 0) {
                    startActivity(new Intent(this, EqualizerSettings.class));
                } else {
                    Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
                            .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                    if (PlayHelperFunctions.mediaPlayer != null) {
                        panel.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, PlayHelperFunctions.mediaPlayer.getAudioSessionId());
                    }
                    startActivityForResult(panel, 0);
                }
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsMainActivity.class));
                return true;
            case R.id.action_follow_us:
                new FollowUsDialog().showFollowDialog(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * FragmentPagerAdapter keeps each created fragment, so getItem runs once per tab.
     */
    class TabsAdapter extends FragmentPagerAdapter {
        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 4 and anything beyond it fall to the default, the Folders tab.
            switch (position) {
                case 0:
                    return AlbumFragment.newInstance(tabTitles[0]);
                case 1:
                    return ArtistFragment.newInstance(tabTitles[1]);
                case 2:
                    return GenreFragment.newInstance(tabTitles[2]);
                case 3:
                    return PlaylistFragment.newInstance(tabTitles[3]);
                default:
                    return FoldersFragment.newInstance(tabTitles[4]);
            }
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
