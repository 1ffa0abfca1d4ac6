/*
 * A channel reports each operation's success, or its failure with a code.
 */
package com.ap.android.trunk.sdk.core.base.listener;

public interface CallbackListener {
    void onSuccess();

    void onFailure(int errCode, String errMsg);
}
