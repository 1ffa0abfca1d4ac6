/*
 * Resolves resource ids by name and type within the context's own package; each public method
 * fixes the type.
 */
package com.ap.android.trunk.sdk.core.utils;

import android.content.Context;

// Resources are looked up by name, so the SDK needs no R class of its own.
public class IdentifierGetter {
    /**
     * Returns 0 when no resource with that name and type exists, so callers must check for 0
     * before using the id.
     */
    static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getStringIdentifier(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getStyleIdentifier(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getLayoutIdentifier(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getIDIdentifier(Context context, String name) {
        return getIdentifier(context, name, "id");
    }
}
