/*
 * Stand-in for com.samsung.android.sdk.SsdkUnsupportedException of the Samsung Accessory SDK,
 * which no registry serves: the checked exception SA.initialize declares.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
