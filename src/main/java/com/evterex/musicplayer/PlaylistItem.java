package com.evterex.musicplayer;

/**
 * One row of the playlists list: a MediaStore playlist's id and name. The built-in rows carry the
 * playlist id -1. The first argument, the load-order number, is not kept.
 */
public class PlaylistItem {

    private Long playlistId;
    private String name;

    public PlaylistItem(int id, Long playlistId, String name) {
        this.playlistId = playlistId;
        this.name = name;
    }

    public Long getPlaylistId() {
        return playlistId;
    }

    public String getName() {
        return name;
    }
}
