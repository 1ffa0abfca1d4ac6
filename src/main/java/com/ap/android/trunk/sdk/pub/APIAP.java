/*
 * Reads one product entry of the config JSON into fields that never change.
 */
package com.ap.android.trunk.sdk.pub;

import org.json.JSONObject;

// A product of the local config; the price is in hundredths.
public class APIAP {
    private final String productName;
    private final int price;
    private final String channelIAPID;

    /**
     * optString and optInt do not throw: a missing key gives an empty string or 0.
     */
    public APIAP(JSONObject iap) {
        this.productName = iap.optString("product_name");
        this.price = iap.optInt("price");
        this.channelIAPID = iap.optString("channel_iap_id");
    }

    public String getProductName() {
        return productName;
    }

    public int getPrice() {
        return price;
    }

    public String getChannelIAPID() {
        return channelIAPID;
    }
}
