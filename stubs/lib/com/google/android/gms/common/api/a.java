package com.google.android.gms.common.api;

/**
 * Stand-in for Play Services' API descriptor (obfuscated name); only its nested client type c,
 * used as a type by com.google.android.gms.internal.ll.
 */
public final class a {
    private a() {
    }

    /** The client an API call runs on. */
    public interface c {
    }
}
