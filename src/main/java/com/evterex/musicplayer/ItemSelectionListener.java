/*
 * Callback through which a list reports a tapped or long-pressed row position.
 */
package com.evterex.musicplayer;

public interface ItemSelectionListener
{
    public boolean onItemLongPressed(int position);
    public void onItemSelected(int position);
}
