package com.evterex.musicplayer;

import android.content.Context;

import com.bumptech.glide.g_2;
import com.bumptech.glide.h_2;

/**
 * Both hooks are empty, so this module changes nothing it is handed.
 */
public class BetterGlide implements com.bumptech.glide.e.a {
   public void a(Context context, g_2 glide) {
   }

   public void a(Context context, h_2 builder) {
   }
}
