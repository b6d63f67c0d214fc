/*
 * Abstract base with two public int fields; a() defaults to true and the queue method to doing
 * nothing. Nested class a forwards each operation to its field c. Its queue method looks up the
 * entry keyed by field a and does nothing when that key is absent.
 */
package com.google.android.gms.internal;

import android.util.SparseArray;

import com.google.android.gms.common.api.Status;

public abstract class ll {
   public int a;
   public int b;

   public void a(SparseArray<ms> queue) {
   }

   public boolean a() {
      return true;
   }

   public abstract void a(Status status);

   public abstract void a(com.google.android.gms.common.api.a.c client);

   public static final class a extends ll {
      public lp.a<? extends com.google.android.gms.common.api.g, com.google.android.gms.common.api.a.c> c;

      @Override
      public void a(SparseArray<ms> queue) {
         ms channel = queue.get(a);
         if(channel != null) {
            channel.a(c);
         }

      }

      @Override
      public boolean a() {
         return c.h();
      }

      @Override
      public void a(Status failure) {
         c.c(failure);
      }

      @Override
      public void a(com.google.android.gms.common.api.a.c client) {
         c.b(client);
      }
   }
}
