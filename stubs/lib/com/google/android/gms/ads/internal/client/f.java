package com.google.android.gms.ads.internal.client;

import android.util.AttributeSet;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * Stand-in for the ads library's internal holder of an ad view's settings (listener, sizes, ad unit
 * id), under the obfuscated names that com.google.android.gms.ads.e.b calls. It loads nothing.
 */
public final class f {
    private AdListener adListener;
    private AdSize[] adSizes;
    private String adUnitId;

    public f(ViewGroup adView) {
    }

    public f(ViewGroup adView, AttributeSet attrs, boolean isSearchAd) {
    }

    public AdListener b() {
        return adListener;
    }

    public AdSize c() {
        return adSizes == null ? null : adSizes[0];
    }

    public String e() {
        return adUnitId;
    }

    public void a(AdListener adListener) {
        this.adListener = adListener;
    }

    public void a(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
