/*
 * Receives the outcome of SDK initialisation: success or a coded failure.
 */
package com.ap.android.trunk.sdk.pub.listener;

public interface APInitListener {
    void onSuccess();

    void onFailure(int errCode, String errMsg);
}
