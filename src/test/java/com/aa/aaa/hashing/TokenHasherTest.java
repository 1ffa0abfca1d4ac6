/*
 * Checks that TokenHasher.generateToken returns the lowercase MD5 hex of the prefix, package name,
 * version and current Unix seconds joined by underscores. It also checks that a different prefix
 * gives a different token.
 */
package com.aa.aaa.hashing;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ap.android.trunk.sdk.pub.Game;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenHasherTest {
    /**
     * %032x pads to 32 hex digits, because BigInteger drops leading zeros.
     */
    private static String md5Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void tokenIsTheMd5OfPrefixPackageVersionAndSeconds() throws Exception {
        new Game().initGame();
        // Seconds are read before and after the call, so a token made across a second boundary
        // still matches one of the two expected values.
        long before = System.currentTimeMillis() / 1000L;
        String token = TokenHasher.generateToken("pay");
        long after = System.currentTimeMillis() / 1000L;
        assertTrue(List.of(md5Hex("pay_com.ap.android.trunk.sdk_1.0.0_" + before),
                md5Hex("pay_com.ap.android.trunk.sdk_1.0.0_" + after)).contains(token));
        assertNotEquals(token, TokenHasher.generateToken("redeem"));
    }
}
