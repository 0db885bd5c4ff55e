package com.sonyericsson.extras.liveware.sdk;

/*
 * Stub R class supplying the only resource id the Sony library references.
 */

public final class R {
    public static final class string {
        public static final int app_name = 0x7f09012f;
    }
}
