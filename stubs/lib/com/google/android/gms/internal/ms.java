package com.google.android.gms.internal;

import com.google.android.gms.common.api.g;

/**
 * Stand-in for Play Services' internal channel that takes queued API calls (obfuscated name), as
 * com.google.android.gms.internal.ll calls it.
 */
public abstract class ms {
    public abstract void a(lp.a<? extends g, com.google.android.gms.common.api.a.c> call);
}
