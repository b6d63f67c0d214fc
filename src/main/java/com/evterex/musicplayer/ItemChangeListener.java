package com.evterex.musicplayer;

/**
 * Callback interface for changes to a single item or to a range of items.
 */
public interface ItemChangeListener {

    void onItemChanged(int position);

    /**
     * Range form of onItemChanged, given as a start index and an item count.
     */
    void onItemRangeChanged(int startIndex, int itemCount);
}
