package com.evterex.musicplayer;

public class PlaylistEntry{
 	 String name;
	 Long id; 
	 int duration; 
	 int songCount;
	 int index;
  
 /**
  * id arrives as a primitive long, so getId never returns null for entries built here.
  */
 public PlaylistEntry(int index, long id, 
	  String name, int songcount, int duration){
   this.index = index;
   this.id = id;
   this.name = name;
   this.songCount = songcount;
   this.duration = duration;
  }
 
 public String getName() {
	return name;
}

public int getDuration() {
	return duration;
}

public int getSongCount() {
	return songCount;
}

public Long getId() {
	return id;
}
    
}
