/*
 * Holds one song's play-statistics row (id, name, artist, album, play count, last-played time and
 * preset), filled through setters and read through getters. songPreset has only a getter and
 * lastPlayed only a setter, so getSongPreset always returns null and lastPlayed is never read
 * back.
 */
package com.evterex.musicplayer;

public class SongInfo {
	private long songId;
	private String songName;
	private String artist;
	private String album;
	private long count;
	private long lastPlayed;
    private String songPreset;

    public String getSongPreset() {
        return songPreset;
    }

    public long getSongId() {
		return songId;
	}

	public void setSongId(long songId) {
		this.songId = songId;
	}

	public String getSongName() {
		return songName;
	}

	public void setSongName(String songName) {
		this.songName = songName;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public void setLastPlayed(long lastPlayed) {
		this.lastPlayed = lastPlayed;
	}
}
