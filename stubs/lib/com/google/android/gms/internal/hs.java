package com.google.android.gms.internal;

/**
 * Stand-in for Play Services' internal class marker annotation (obfuscated name), which the gms
 * files under src/main put on their classes.
 */
public @interface hs {
}
