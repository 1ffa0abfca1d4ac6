/*
 * Returns the MD5 digest of a byte array and turns a missing algorithm into an unchecked
 * IllegalStateException.
 */
package com.aa.aaa.hashing;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Digest {
    // MD5 of the bytes.
    static byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
