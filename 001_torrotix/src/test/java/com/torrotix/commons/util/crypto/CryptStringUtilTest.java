/*
 * Round-trips a non-ASCII string through CryptStringUtil.encrypt and decrypt. It also checks how
 * plain, empty and null input pass through decrypt and isEncrypted.
 */
package com.torrotix.commons.util.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CryptStringUtilTest {

    @Test
    public void encryptedTextDecryptsToTheOriginal() throws Exception {
        // The umlaut checks that non-ASCII characters survive the round trip.
        String plain = "s3cret p\u00e4ssword";
        String encrypted = CryptStringUtil.encrypt(plain);

        assertNotEquals(plain, encrypted);
        // The ciphertext must not contain the plain text anywhere.
        assertFalse(encrypted.contains(plain));
        assertTrue(CryptStringUtil.isEncrypted(encrypted));
        assertEquals(plain, CryptStringUtil.decrypt(encrypted));
    }

    @Test
    public void plainTextIsNotTakenForEncrypted() throws Exception {
        assertFalse(CryptStringUtil.isEncrypted("changeit"));
        // Text not recognised as encrypted comes back from decrypt unchanged, and the empty string
        // does too.
        assertEquals("changeit", CryptStringUtil.decrypt("changeit"));
        assertEquals("", CryptStringUtil.decrypt(""));
    }

    @Test
    public void nullPassesThrough() throws Exception {
        assertNull(CryptStringUtil.encrypt(null));
        assertNull(CryptStringUtil.decrypt(null));
    }
}
