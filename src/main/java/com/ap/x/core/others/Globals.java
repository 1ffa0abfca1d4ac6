package com.ap.x.core.others;

import android.content.Context;

public class Globals {
    // The application context; PubManager.init sets it.
    public static Context current;
}
