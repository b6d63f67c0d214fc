package com.google.android.gms.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.g;

/**
 * Stand-in for Play Services' internal API-call holder (obfuscated name); only the nested call type
 * that com.google.android.gms.internal.ll calls.
 */
public final class lp {
    private lp() {
    }

    /** A queued API call: R is its result type, A the client it runs on. */
    public abstract static class a<R extends g, A extends com.google.android.gms.common.api.a.c> {
        public abstract boolean h();

        public abstract void c(Status failure);

        public abstract void b(A client);
    }
}
