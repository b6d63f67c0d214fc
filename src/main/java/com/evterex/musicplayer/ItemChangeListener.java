package com.evterex.musicplayer;

/**
 * Callback interface for DragSwipeCallback: an item swiped away or moved by a drag.
 */
public interface ItemChangeListener {

    /**
     * The item at position was swiped away.
     */
    void onItemDismiss(int position);

    /**
     * The item at fromIndex was dragged to toIndex.
     */
    void onItemMove(int fromIndex, int toIndex);
}
