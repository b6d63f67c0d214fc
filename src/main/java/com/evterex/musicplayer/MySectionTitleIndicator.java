/*
 * Section indicator for the fast scroller whose sections are strings: each section string passed
 * in is shown as the indicator's title text.
 */
package com.evterex.musicplayer;

import android.content.Context;
import android.util.AttributeSet;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

public class MySectionTitleIndicator extends SectionTitleIndicator<String> {

	public MySectionTitleIndicator(Context context) {
		super(context);
	}

	public MySectionTitleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MySectionTitleIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The section value is used unchanged as the title, with no formatting or trimming.
	 */
	@Override
	public void setSection(String section) {
		setTitleText(section);
	}
}
