/*
 * Receives the checked order id when it is paid, or else a failure code.
 */
package com.ap.android.trunk.sdk.pub.listener;

public interface APOrderCheckListener {
    void onSuccess(String orderId);

    void onFailure(int errCode, String errMsg);
}
