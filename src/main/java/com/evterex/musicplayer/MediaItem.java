package com.evterex.musicplayer;

/**
 * Plain holder set entirely through the constructor.
 */
public class MediaItem {
    int index;
    String name;
    String artworkPath;
    String sortKey;
    Long artistId;
    int trackCount;

    /**
     * The parameter order differs from the field order. artid comes second and tracks last, and
     * artid may be null because it is a boxed Long.
     */
    public MediaItem(int index, Long artid, String name, String artworkPath, String sortKey, int tracks) {
        this.index = index;
        this.name = name;
        this.artistId = artid;
        this.artworkPath = artworkPath;
        this.trackCount = tracks;
        this.sortKey = sortKey;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public Long getArtistId() {
        return artistId;
    }

    public String getName() {
        return name;
    }

    public String getArtworkPath() {
        return artworkPath;
    }

    public String getSortKey() {
        return sortKey;
    }
}
