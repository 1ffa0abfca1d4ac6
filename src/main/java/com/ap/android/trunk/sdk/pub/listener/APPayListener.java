/*
 * Payment outcome, carrying the product id and the order id in both cases.
 */
package com.ap.android.trunk.sdk.pub.listener;

public interface APPayListener {
    void paySuccess(String iapId, String orderId);

    void payFailed(String iapId, String orderId, int errCode, String errMsg);
}
