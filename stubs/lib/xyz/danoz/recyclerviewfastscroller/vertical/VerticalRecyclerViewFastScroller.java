/*
 * A touch on the strip sets dragging, then moves the handle and the list together with the
 * progress clamped to 0..1. While dragging is set, the scroll listener leaves the handle alone, so
 * list scrolls caused by the drag do not pull the handle back. The caller must call
 * setRecyclerView, with a list using a LinearLayoutManager, before the first touch. For scrolling
 * to move the handle, the caller must also add getOnScrollListener() to that list itself.
 */
package xyz.danoz.recyclerviewfastscroller.vertical;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SectionIndexer;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;

/**
 * Stand-in for the fast-scroller library's vertical scroller: a strip with a handle. Dragging on
 * the strip scrolls the RecyclerView it is given to the matching position and shows that
 * position's section (when the adapter is a SectionIndexer) in the section indicator; scrolling
 * the list moves the handle through the listener from getOnScrollListener().
 */
public class VerticalRecyclerViewFastScroller extends FrameLayout {
    private final View handle;
    private RecyclerView recyclerView;
    private SectionIndicator sectionIndicator;
    private boolean dragging;

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (dragging) {
                return;
            }
            int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
            moveHandle(range > 0 ? (float) rv.computeVerticalScrollOffset() / range : 0);
        }
    };

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        handle = new View(context);
        handle.setBackgroundColor(0xff808080);
        addView(handle, new LayoutParams((int) (8 * density), (int) (48 * density), Gravity.END | Gravity.TOP));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return onScrollListener;
    }

    public void setHandleColor(int color) {
        handle.setBackgroundColor(color);
    }

    public void setSectionIndicator(SectionIndicator sectionIndicator) {
        this.sectionIndicator = sectionIndicator;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the touch point is the first drag position
            case MotionEvent.ACTION_MOVE:
                int travel = getHeight() - handle.getHeight();
                float progress = travel > 0 ? (event.getY() - handle.getHeight() / 2f) / travel : 0;
                progress = Math.max(0, Math.min(1, progress));
                moveHandle(progress);
                scrollListTo(progress);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveHandle(float progress) {
        handle.setY(progress * (getHeight() - handle.getHeight()));
    }

    /** Position = progress * item count; at the very bottom it equals the item count. */
    private void scrollListTo(float progress) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int itemCount = adapter.getItemCount();
        if (itemCount == 0) {
            return;
        }
        int position = (int) (progress * itemCount);
        ((LinearLayoutManager) recyclerView.getLayoutManager())
                .scrollToPositionWithOffset(Math.min(position, itemCount - 1), 0);
        if (sectionIndicator != null && adapter instanceof SectionIndexer) {
            SectionIndexer indexer = (SectionIndexer) adapter;
            sectionIndicator.setSection(indexer.getSections()[indexer.getSectionForPosition(position)]);
            sectionIndicator.setProgress(progress);
        }
    }
}
