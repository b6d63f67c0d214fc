/*
 * Holds one playlist's index, id, name and album and track counts, set once by the constructor and
 * read through getters; index has no getter.
 */
package com.evterex.musicplayer;

public class PlaylistEntry{
 	 String name;
	 Long id; 
	 int trackCount; 
	 int albumCount;
	 int index;
  
 public PlaylistEntry(int index, long id, 
	  String name, int albumCount, int trackCount){
   this.index = index;
   this.id = id;
   this.name = name;
   this.albumCount = albumCount;
   this.trackCount = trackCount;
  }
 
 public String getName() {
	return name;
}

public int getTrackCount() {
	return trackCount;
}

public int getAlbumCount() {
	return albumCount;
}

public Long getId() {
	return id;
}
    
}
