/*
 * Holds the current track's details, queue ids and size, shuffle and repeat modes, play state and
 * album art as static fields that any code in the process can read or write. Only the two lists
 * start non-null.
 */
package com.evterex.musicplayer;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class PlaybackState {
    static String currentTitle;
    static String currentArtist;
    static String currentPath;
    static String currentAlbum;
    static int currentPosition;
    static int queueSize;
    static int shuffleMode;
    static int repeatMode;
    static boolean isPlaying;
    static Long currentId;
    static Long currentAlbumId;
    static Bitmap albumArtBitmap;
    static ArrayList<String> queueIds = new ArrayList<>();
    static ArrayList<String> playlistPaths = new ArrayList<>();
}
