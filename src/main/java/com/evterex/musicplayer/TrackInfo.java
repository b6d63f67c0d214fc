package com.evterex.musicplayer;

/**
 * All fields are fixed at construction except the display and sort names.
 */
public class TrackInfo {
    private String mAlbum;
    private String mArtist;
    private String mPath;
    private String mTitle;
    private String mAlbumArt;
    private String mDisplayName;
    private String sortName;
    private int trackId;

    /**
     * The display name and sort name stay null until their setters are called.
     */
    TrackInfo(int id, String title, String album, String artist, String uri, String albumArt){
        this.mAlbum = album;
        this.mArtist = artist;
        this.mPath = uri;
        this.mTitle = title;
        this.mAlbumArt = albumArt;
        this.trackId = id;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getPath() {
        return mPath;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAlbumArt() {
        return mAlbumArt;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String dn) {
        this.mDisplayName = dn;
    }

    public String getSortName() {
        return sortName;
    }

    public void setSortName(String sn) {
        sortName = sn;
    }

}
