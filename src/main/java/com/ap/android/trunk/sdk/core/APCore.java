package com.ap.android.trunk.sdk.core;

import android.content.Context;

import com.ap.x.core.others.Globals;

public class APCore {
    // PubManager.init sets the one application context that the SDK keeps.
    public static Context getContext() {
        return Globals.current;
    }
}
