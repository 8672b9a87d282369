/*
 * A value with final fields that holds either a literal string or a Handle to a
 * PropertyValueGroup, plus a secure flag. A literal can be passed in encrypted and is decrypted on
 * construction. getStoredValue encrypts secure values through CryptStringUtil for storage, and
 * getDisplayedValue masks non-empty secure values. When a reference is present it wins: getValue
 * reports the reference id, and getReferencedGroup loads the group lazily.
 */
package com.torrotix.anthill3.domain.property;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;

import org.apache.commons.lang3.Validate;

public class PropertyValue implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SECURE_MASK = "****";

    private static String decrypt(String value) throws GeneralSecurityException {
        return CryptStringUtil.decrypt(value);
    }

    protected final String value;
    protected final boolean secure;
    protected final Handle reference;
    private transient PropertyValueGroup referencedGroup;

    public PropertyValue(String value, boolean secure) {
        this(value, (Handle) null, secure);
    }

    public PropertyValue(String value, boolean encrypted, boolean secure)
    throws GeneralSecurityException {
        // When encrypted is true the string is decrypted first, so this path stores plain text;
        // decryption errors surface as GeneralSecurityException.
        this(encrypted ? decrypt(value) : value, (Handle) null, secure);
    }

    public PropertyValue(Handle reference) {
        this(null, reference, false);
    }

    protected PropertyValue(String value, Handle reference, boolean secure) {
        // A value with neither text nor reference becomes the empty string, so such an instance
        // returns "" rather than null from getValue.
        if (value == null && reference == null) {
            value = "";
        }
        if (reference != null) {
            String msg = "A PropertyValueGroup reference can only be to a PropertyValueGroup. "
                    + "Reference was %s";
            // Validate.isAssignableFrom throws IllegalArgumentException when the handle's target
            // class is not a PropertyValueGroup type.
            Validate.isAssignableFrom(PropertyValueGroup.class,
                    reference.getTargetClass(),
                    msg, reference);
        }
        this.secure = secure;
        this.value = value;
        this.reference = reference;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof PropertyValue) {
            PropertyValue rhs = (PropertyValue) obj;
            // The handle itself is not compared; a reference value is compared by its id string
            // through getValue, together with the secure flag.
            result = ObjectUtil.isEqual(this.getValue(), rhs.getValue())
            && this.isSecure() == rhs.isSecure();
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hashCode = 13;
        hashCode = 31 * hashCode + (getValue() == null ? 0 : getValue().hashCode());
        hashCode = 31 * hashCode + Boolean.valueOf(isSecure()).hashCode();

        return hashCode;
    }

    public String getValue() {
        if (reference != null) {
            // A handle with id 42 yields "42", whatever the literal field holds.
            return String.valueOf(reference.getId());
        }
        return value;
    }

    public String getStoredValue() throws GeneralSecurityException, IOException {
        String result = null;
        if (isSecure()) {
            result = encrypt(getValue());
        }
        else {
            result = getValue();
        }
        return result;
    }

    public String getDisplayedValue() {
        boolean doMask = false;
        if (isSecure()) {
            // Null or empty secure values are returned as they are; only non-empty ones become
            // SECURE_MASK.
            if (getValue() != null && getValue().length() > 0) {
                doMask = true;
            }
        }
        return doMask ? SECURE_MASK : getValue();
    }

    public boolean isSecure() {
        return secure;
    }

    @Override
    public String toString() {
        return getDisplayedValue();
    }

    public boolean isReference() {
        return reference != null;
    }

    public Handle getReference() {
        return reference;
    }

    public PropertyValueGroup getReferencedGroup() {
        // The group is dereferenced on first use and cached in a transient field, so it is loaded
        // again after deserialization.
        if (reference != null && referencedGroup == null) {
            referencedGroup = (PropertyValueGroup) reference.dereference();
        }
        return referencedGroup;
    }

    public boolean isCascaded() {
        return false;
    }

    private String encrypt(String value) throws GeneralSecurityException, IOException {
        if (!secure) {
            return value;
        }
        else {
            return CryptStringUtil.encrypt(value);
        }
    }

    public PropertyValue withValue(String value) {
        // The copy keeps this reference and secure flag, and because getValue prefers the
        // reference, a copy that holds a reference still reports the reference id.
        return new PropertyValue(value, reference, secure);
    }
}
