package com.google.android.gms.common.api;

/**
 * Stand-in for Play Services' API result type (obfuscated name), used only as a type bound.
 */
public interface g {
}
