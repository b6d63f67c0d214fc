/*
 * Shows the playing song's title, artist, art and play/pause state from PlaybackState and
 * PlayerState, and passes button taps to PlayHelperFunctions. When started with do="Play", it
 * first hands playingList and position to MediaUtils.play. While the screen is in front it listens
 * for updateWidgetLayout, which PlayHelperFunctions.notifyStateChanged sends after a song starts
 * or the play state changes, and redraws through showSong.
 */
package com.evterex.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The now-playing screen. Started with do="Play", it plays playingList (song ids) from position.
 * It shows the current song and redraws on each updateWidgetLayout broadcast.
 */
public class PlayActivity extends AppCompatActivity {

    /**
     * Set by the tag editor when the album art was replaced; the screen reloads the art and
     * clears it.
     */
    static boolean albumArtChanged = false;

    ImageView albumArt;
    TextView titleText;
    TextView artistText;
    ImageButton playPauseButton;

    /**
     * Registered only between onResume and onPause, so redraws happen only while this screen is
     * visible.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showSong();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        albumArt = (ImageView) findViewById(R.id.play_album_art);
        titleText = (TextView) findViewById(R.id.play_title);
        artistText = (TextView) findViewById(R.id.play_artist);
        playPauseButton = (ImageButton) findViewById(R.id.play_pause);
        // Theme colors are read once here, so a theme change shows only when the activity is
        // created again.
        findViewById(R.id.play_outer).setBackgroundColor(ThemeSettings.backgroundColor);
        titleText.setTextColor(ThemeSettings.textColor);
        artistText.setTextColor(ThemeSettings.secondaryTextColor);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlayerState.isPlaying) {
                    PlayHelperFunctions.pause();
                } else {
                    PlayHelperFunctions.play();
                }
                // play() reports only a newly started song itself, so this call is what makes the
                // receiver redraw the button, widget and notification after a resume or pause.
                PlayHelperFunctions.notifyStateChanged();
            }
        });
        findViewById(R.id.play_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayHelperFunctions.playNext(PlayActivity.this);
            }
        });
        findViewById(R.id.play_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayHelperFunctions.playPrevious(PlayActivity.this);
            }
        });
        findViewById(R.id.play_queue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PlayActivity.this, NowPlayingListTest.class));
            }
        });
        Intent intent = getIntent();
        // Any other or missing do value only shows what is already playing, and a missing position
        // means the first song.
        if ("Play".equals(intent.getStringExtra("do"))) {
            MediaUtils.play(this, intent.getStringArrayListExtra("playingList"),
                    intent.getIntExtra("position", 0), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a change to the keep-screen-on setting takes effect when the
        // user comes back here.
        if (PlayerState.screenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (albumArtChanged) {
            // Cleared before the reload, so one tag edit causes one reload; refreshSongList
            // re-reads the loaded song's tags and art and broadcasts only when the song is still
            // found.
            albumArtChanged = false;
            PlayHelperFunctions.refreshSongList();
        }
        registerReceiver(stateReceiver, new IntentFilter("updateWidgetLayout"));
        // Drawn here as well, so the screen is current even though no broadcast was received while
        // it was paused.
        showSong();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(stateReceiver);
    }

    void showSong() {
        titleText.setText(PlaybackState.currentTitle);
        artistText.setText(PlaybackState.currentArtist);
        // A song without art gets the bundled default image.
        if (PlaybackState.albumArtBitmap != null) {
            albumArt.setImageBitmap(PlaybackState.albumArtBitmap);
        } else {
            albumArt.setImageResource(R.drawable.music_default);
        }
        playPauseButton.setImageResource(PlayerState.isPlaying ? R.drawable.pause : R.drawable.play);
    }
}
