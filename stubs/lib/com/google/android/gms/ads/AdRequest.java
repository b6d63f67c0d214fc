package com.google.android.gms.ads;

/**
 * Stand-in for the ads library's ad request. With no ad network it carries nothing.
 */
public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
