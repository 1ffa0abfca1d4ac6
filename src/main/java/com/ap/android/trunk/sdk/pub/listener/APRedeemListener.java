package com.ap.android.trunk.sdk.pub.listener;

public interface APRedeemListener {
    // What the server says the code grants.
    void onSuccess(String reward);

    void onFailure(int errCode, String errMsg);
}
