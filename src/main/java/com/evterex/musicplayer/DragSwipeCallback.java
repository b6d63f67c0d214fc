/*
 * Adapts ItemTouchHelper to an ItemChangeListener: vertical drags are reported through onItemMove
 * with source and target adapter positions, and horizontal swipes through onItemDismiss. Every
 * view holder it handles must implement Refreshable, since the holder is told to refresh when a
 * drag or swipe starts and to reset when the touch interaction ends.
 */
package com.evterex.musicplayer;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class DragSwipeCallback extends ItemTouchHelper.Callback {

    private final ItemChangeListener moveSwipeListener;
    private boolean longPressDragEnabled = true;
    private boolean swipeEnabled = true;

    public DragSwipeCallback(ItemChangeListener moveSwipeListener, boolean longPressDragEnabled, boolean swipeEnabled) {
        this.moveSwipeListener = moveSwipeListener;
        this.longPressDragEnabled = longPressDragEnabled;
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    /**
     * Both directions are always offered; whether a drag or swipe can actually start is decided by
     * the two enabled flags.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        moveSwipeListener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move was accepted, so dragging continues from
        // the new position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        moveSwipeListener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state can arrive with a null holder, which is why the cast is skipped in that
        // state.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            Refreshable itemViewHolder = (Refreshable) viewHolder;
            itemViewHolder.refresh();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        Refreshable itemViewHolder = (Refreshable) viewHolder;
        itemViewHolder.reset();
    }
}
