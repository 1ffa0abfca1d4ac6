/*
 * Receives the product found for a queried id, or a failure code.
 */
package com.ap.android.trunk.sdk.pub.listener;

import com.ap.android.trunk.sdk.pub.APIAP;

public interface APIAPListener {
    void onSuccess(APIAP iap);

    void onFailure(int errCode, String errMsg);
}
