package xyz.danoz.recyclerviewfastscroller.sectionindicator.title;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;

/**
 * Stand-in for the fast-scroller library's title bubble: a view holding one text, moved down its
 * parent as the scroller's progress grows. Subclasses turn a section into the text.
 */
public abstract class SectionTitleIndicator<T> extends FrameLayout implements SectionIndicator<T> {
    private final TextView title;

    public SectionTitleIndicator(Context context) {
        this(context, null);
    }

    public SectionTitleIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionTitleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        title = new TextView(context);
        addView(title);
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    @Override
    public void setProgress(float progress) {
        int travel = ((android.view.View) getParent()).getHeight() - getHeight();
        setY(progress * Math.max(travel, 0));
    }
}
