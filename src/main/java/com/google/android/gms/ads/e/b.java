/*
 * Hosts one child view and keeps its ad settings in the helper field a. The constructors build a
 * with this view and, when inflated from XML, with the given attributes. The getters and setters
 * for listener, size and unit id all delegate to a; setAdSize wraps its single size in a
 * one-element array. Measuring takes the first child's size when that child is not GONE, otherwise
 * the ad size in pixels, and layout then centres that child.
 */
package com.google.android.gms.ads.e;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.internal.client.f;
import com.google.android.gms.internal.hs;

@hs
public final class b extends ViewGroup {
   private final f a;

   public b(Context context) {
      super(context);
      this.a = new f(this);
   }

   public b(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.a = new f(this, attrs, false);
   }

   public b(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.a = new f(this, attrs, false);
   }

   public AdListener getAdListener() {
      return this.a.b();
   }

   public AdSize getAdSize() {
      return this.a.c();
   }

   public String getAdUnitId() {
      return this.a.e();
   }

   // Centers the single child inside this view.
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      View child = this.getChildAt(0);
      // The value 8 is View.GONE, so a gone child gets no layout.
      if(child != null && child.getVisibility() != 8) {
         int width = child.getMeasuredWidth();
         int height = child.getMeasuredHeight();
         // Offsets are relative to this view: a width of 320 with a 300-wide child gives childLeft
         // (320 - 300) / 2 = 10.
         int childLeft = (r - l - width) / 2;
         int childTop = (b - t - height) / 2;
         child.layout(childLeft, childTop, childLeft + width, childTop + height);
      }

   }

   // Uses the child's size when it is visible, otherwise the size of the ad.
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = 0;
      int height = 0;
      View child = this.getChildAt(0);
      if(child != null && child.getVisibility() != 8) {
         this.measureChild(child, widthMeasureSpec, heightMeasureSpec);
         width = child.getMeasuredWidth();
         height = child.getMeasuredHeight();
      } else {
         AdSize adSize = this.getAdSize();
         // With no visible child and no ad size, both sizes stay 0 until the minimums below raise
         // them.
         if(adSize != null) {
            Context context = this.getContext();
            width = adSize.getWidthInPixels(context);
            height = adSize.getHeightInPixels(context);
         }
      }

      width = Math.max(width, this.getSuggestedMinimumWidth());
      height = Math.max(height, this.getSuggestedMinimumHeight());
      // resolveSize clamps to the parent's spec: under AT_MOST 200, a wanted 320 becomes 200;
      // EXACTLY uses the spec size and UNSPECIFIED keeps the wanted size.
      this.setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec));
   }

   public void setAdListener(AdListener adListener) {
      this.a.a(adListener);
   }

   public void setAdSize(AdSize adSize) {
      this.a.a(new AdSize[]{adSize});
   }

   public void setAdUnitId(String adUnitId) {
      this.a.a(adUnitId);
   }
}
