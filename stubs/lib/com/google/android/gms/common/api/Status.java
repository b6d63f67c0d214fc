package com.google.android.gms.common.api;

/**
 * Stand-in for Play Services' API call status, used by com.google.android.gms.internal.ll only as
 * a type.
 */
public final class Status {
}
