/*
 * Exit reports success, cancellation, or failure with code and message.
 */
package com.ap.android.trunk.sdk.pub.listener;

public interface APExitListener {
    void onSuccess();

    void onCancel();

    void onFailure(int errCode, String errMsg);
}
