package com.ap.android.trunk.sdk.core.utils;

public interface VolleyListener {
    void cancel();

    void success(Object response);

    void error(String message);

    // Called before the request is queued.
    void before();

    // Called on the main thread before success or error.
    void after();
}
