/*
 * Builds a token by joining a prefix, an entry's key and value and the current second, passing
 * those bytes to Digest.hash and spelling the result in lowercase hex.
 */
package com.aa.aaa.hashing;

import com.ap.x.core.data.entry.Entry;
import com.ap.x.core.data.entry.EntryFactory;
import com.ap.x.core.others.Globals;

import java.util.Calendar;

public final class TokenHasher {
    static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    // Hashes "<prefix>_<key>_<value>_<seconds since epoch>" and returns it as lowercase hex.
    public static String generateToken(String prefix) {
        // Dividing milliseconds by 1000 gives whole seconds, narrowed to int.
        int timestamp = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);
        Entry entry = EntryFactory.create(Globals.current);
        return toHex(Digest.hash((prefix + "_" + entry.key() + "_" + entry.value() + "_" + timestamp).getBytes()));
    }

    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        }

        int length = bytes.length;
        char[] buffer = new char[length * 2];
        int bufferIndex = 0;
        for (int i = 0; i < length; i++) {
            // Masking with 255 maps negative bytes into 0–255, keeping both table indexes within
            // 0–15; byte -1 becomes 255, written "ff".
            int unsignedByte = bytes[i] & 255;
            buffer[bufferIndex++] = HEX_DIGITS[unsignedByte >> 4];
            buffer[bufferIndex++] = HEX_DIGITS[unsignedByte & 15];
        }
        return new String(buffer);
    }
}
