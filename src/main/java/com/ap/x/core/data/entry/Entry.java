/*
 * An unchangeable pair of strings; EntryFactory fills it with the package name and its
 * versionName.
 */
package com.ap.x.core.data.entry;

public final class Entry {
    private final String key;
    private final String value;

    public Entry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String key() {
        return key;
    }

    public String value() {
        return value;
    }
}
