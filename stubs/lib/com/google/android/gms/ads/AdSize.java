package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads library's ad size: a width and height in dp, given in pixels for a context.
 */
public final class AdSize {
    private int width;
    private int height;

    public int getWidthInPixels(Context context) {
        return (int) (width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return (int) (height * context.getResources().getDisplayMetrics().density);
    }
}
