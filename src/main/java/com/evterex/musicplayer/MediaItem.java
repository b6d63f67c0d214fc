package com.evterex.musicplayer;

/**
 * Plain holder set entirely through the constructor.
 */
public class MediaItem {
    int index;
    String name;
    String artist;
    String albumArtPath;
    Long albumId;
    int trackCount;

    /**
     * The parameter order differs from the field order. albumId comes second and tracks last, and
     * albumId may be null because it is a boxed Long.
     */
    public MediaItem(int index, Long albumId, String name, String artist, String albumArtPath, int tracks) {
        this.index = index;
        this.name = name;
        this.albumId = albumId;
        this.artist = artist;
        this.trackCount = tracks;
        this.albumArtPath = albumArtPath;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public Long getAlbumId() {
        return albumId;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbumArtPath() {
        return albumArtPath;
    }
}
