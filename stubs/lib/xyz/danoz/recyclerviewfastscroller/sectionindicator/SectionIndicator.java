package xyz.danoz.recyclerviewfastscroller.sectionindicator;

/**
 * Stand-in for the fast-scroller library's section indicator: whatever shows the section of the
 * list position under the scroller's handle.
 */
public interface SectionIndicator<T> {

    void setSection(T section);

    /** progress runs from 0 (top of the list) to 1 (bottom). */
    void setProgress(float progress);
}
