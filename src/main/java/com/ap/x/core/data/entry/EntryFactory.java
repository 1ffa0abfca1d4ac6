package com.ap.x.core.data.entry;

import android.content.Context;
import android.content.pm.PackageManager;

public final class EntryFactory {
    // The entry of the context's package: its name and its versionName.
    public static Entry create(Context context) {
        String packageName = context.getPackageName();
        try {
            return new Entry(packageName, context.getPackageManager().getPackageInfo(packageName, 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
