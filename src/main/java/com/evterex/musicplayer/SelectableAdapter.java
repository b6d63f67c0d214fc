/*
 * Base RecyclerView adapter that tracks selected adapter positions as keys of a
 * SparseBooleanArray; a deselected position is deleted rather than stored as false, so the array's
 * size is the selection count. Each change notifies the affected rows so subclasses can redraw
 * them.
 */
package com.evterex.musicplayer;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private static final String tag = SelectableAdapter.class.getSimpleName();
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();

    /**
     * Builds the full position list on each call, so the cost grows with the number of selections.
     */
    public boolean isSelected(int position) {
        return getSelectedItems().contains(position);
    }

    public void toggleSelection(int position) {
        if (selectedPositions.get(position, false)) {
            selectedPositions.delete(position);
        } else {
            selectedPositions.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void clearSelections() {
        // Positions are copied before clearing so that each one can still be notified
        // afterwards.
        List<Integer> selectedItemPositions = getSelectedItems();
        selectedPositions.clear();
        for (Integer i : selectedItemPositions) {
            notifyItemChanged(i);
        }
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * SparseBooleanArray keeps its keys sorted, so the list comes back in ascending position
     * order, as a new list on each call.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<Integer>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            items.add(selectedPositions.keyAt(i));
        }
        return items;
    }
}
