/*
 * Abstract base holding two protected flags, each with a final setter and getter, plus a Bundle
 * created per instance and returned by c(). The view-taking methods and d() are empty hooks that
 * subclasses may override.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.internal.hs;

@hs
public abstract class i {
   protected boolean a;
   protected boolean b;
   protected Bundle c = new Bundle();

   public void a(View view) {
   }

   public final void a(boolean value) {
      this.a = value;
   }

   public final boolean a() {
      return this.a;
   }

   public void b(View view) {
   }

   public final void b(boolean value) {
      this.b = value;
   }

   public final boolean b() {
      return this.b;
   }

   public final Bundle c() {
      return this.c;
   }

   public void c(View view) {
   }

   public void d() {
   }
}
