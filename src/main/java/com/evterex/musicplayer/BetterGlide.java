/*
 * Plugs into Glide's module hooks but adds no components and changes no builder options, so
 * Glide's own settings apply.
 */
package com.evterex.musicplayer;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class BetterGlide implements GlideModule {
   public void registerComponents(Context context, Glide glide) {
   }

   public void applyOptions(Context context, GlideBuilder builder) {
   }
}
