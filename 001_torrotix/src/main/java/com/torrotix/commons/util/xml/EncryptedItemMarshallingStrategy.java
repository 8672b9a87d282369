/*
 * Stores String values in XML in encrypted form: convertToString encrypts with CryptStringUtil on
 * write, and convertToObject decrypts on read.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.security.GeneralSecurityException;

public class EncryptedItemMarshallingStrategy implements ItemMarshallingStrategy {
    @SuppressWarnings("unchecked")
    public Object convertToObject(Class convertTo, String value)
    throws MarshallingException, UnableToConvertException, ClassNotFoundException {
        if (convertTo == null) {
            throw new IllegalArgumentException("The parameter convertTo must be non-null.");
        }
        // Only String or a supertype of it is decrypted; any other target type gets null without
        // an error.
        if (convertTo.isAssignableFrom(String.class)) {
            try {
                return CryptStringUtil.decrypt(value);
            } catch (GeneralSecurityException e) {
                throw new UnableToConvertException("Could not decrypt the string", e);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public String convertToString(Object value) {
        if (value != null) {
            if (value instanceof String) {
                try {
                    return CryptStringUtil.encrypt((String) value);
                } catch (Exception e) {
                    // Wrapped in an unchecked exception because the interface's convertToString
                    // declares no checked exceptions.
                    throw new IllegalStateException("Unable to encrypt string", e);
                }
            } else {
                // Non-string values fail here rather than being converted with toString.
                throw new IllegalArgumentException("Encrypted Strategy only works on strings");
            }

        } else {
            return null;
        }
    }
}
