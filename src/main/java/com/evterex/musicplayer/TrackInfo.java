package com.evterex.musicplayer;

/**
 * All fields are fixed at construction except the album id and sort name.
 */
public class TrackInfo {
    private String mTitle;
    private String mArtist;
    private String mDuration;
    private String mSongId;
    private String mPath;
    private String mAlbumId;
    private String sortName;
    private int index;

    /**
     * The album id and sort name stay null until their setters are called.
     */
    TrackInfo(int index, String songId, String title, String artist, String duration, String path){
        this.mTitle = title;
        this.mArtist = artist;
        this.mDuration = duration;
        this.mSongId = songId;
        this.mPath = path;
        this.index = index;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getDuration() {
        return mDuration;
    }

    public String getSongId() {
        return mSongId;
    }

    public String getPath() {
        return mPath;
    }

    public String getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(String albumId) {
        this.mAlbumId = albumId;
    }

    public String getSortName() {
        return sortName;
    }

    public void setSortName(String sn) {
        sortName = sn;
    }

}
