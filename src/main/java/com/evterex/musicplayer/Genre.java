/*
 * Holds one genre's list position, id and name; only the name and id are exposed.
 */
package com.evterex.musicplayer;

public class Genre {

	private String name;
	private Long id;
    private int position;

	public Genre(int pos, Long id, String name) {
		this.id=id;
		this.name=name;
        this.position=pos;
	}


	public String getName() {
		return name;
	}

	public Long getId() {
		return id;
	}



}
