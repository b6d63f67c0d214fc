/*
 * Holds one track's id, title, file path and an artist set afterwards.
 */
package com.evterex.musicplayer;

public class Track {
    private String title;
    private int trackId;
    private String artist;
    private String filePath;
    public Track(int id, String title, String path) {
        this.title=title;
        this.trackId=id;
        this.filePath=path;
    }
    public String getTitle(){
        return this.title;
    }
    public String getArtist(){
        return this.artist;
    }
    /**
     * The constructor leaves artist null, so getArtist returns null until this is called.
     */
    public void setArtist(String artist){
         this.artist=artist;
    }
}
