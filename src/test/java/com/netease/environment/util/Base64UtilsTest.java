/*
 * Checks Base64Utils against the JDK's basic Base64 encoder. It expects output on one line, a
 * round trip back to the same bytes, and null for null or malformed input.
 */
package com.netease.environment.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Base64UtilsTest {

    @Test
    public void encodesToOneLineAndDecodesBack() {
        byte[] input = new byte[100];
        for (int i = 0; i < input.length; i++) {
            // i * 7 passes 127 from i = 19 on, so the input also holds negative bytes; for example
            // 19 * 7 = 133 is stored as -123.
            input[i] = (byte) (i * 7);
        }
        String encoded = Base64Utils.encode(input);
        assertEquals(-1, encoded.indexOf('\n'));
        // Matching java.util.Base64's basic encoder also means standard '=' padding: 100 bytes
        // make 34 groups of three, so 136 characters.
        assertEquals(java.util.Base64.getEncoder().encodeToString(input), encoded);
        assertArrayEquals(input, Base64Utils.decode(encoded.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void nullAndMalformedInputGiveNull() {
        assertNull(Base64Utils.encode(null));
        assertNull(Base64Utils.decode(null));
        // '*' is outside the Base64 alphabet, so decode must give null here rather than throw.
        assertNull(Base64Utils.decode("a*b=c".getBytes(StandardCharsets.US_ASCII)));
    }
}
