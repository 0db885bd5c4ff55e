/*
 * Stand-in for com.samsung.android.sdk.accessory.SAPeerAccessory of the Samsung Accessory SDK,
 * which no registry serves: the watch a peer agent runs on.
 */
package com.samsung.android.sdk.accessory;

public class SAPeerAccessory {
    private final String address;
    private final String productId;

    /**
     * @param address the watch's Bluetooth address, such as "12:34:56:78:9A:BC"
     * @param productId the watch's model, such as "SM-R730"
     */
    public SAPeerAccessory(String address, String productId) {
        this.address = address;
        this.productId = productId;
    }

    public String getAddress() {
        return address;
    }

    public String getProductId() {
        return productId;
    }
}
