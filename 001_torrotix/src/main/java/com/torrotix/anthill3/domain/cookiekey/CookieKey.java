/*
 * Holds a secret key as a Base64 string so it can be persisted, and rebuilds an AES key from that
 * string on demand.
 */
package com.torrotix.anthill3.domain.cookiekey;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class CookieKey

    extends AbstractPersistent
    implements Serializable {

    /*------------------------------------------------------------ constants */
    static private final long serialVersionUID = 1;

    /**
     * Charset used to turn the Base64 bytes into the stored string; Base64 output is ASCII, so the
     * characters are the same in UTF-8.
     */
    public static final String ENCODING = "UTF-8";
	public static final String AES_ALGORIGTHM = "AES";

    /*------------------------------------------------------------ private  class data section */

    private String keyString = null;

    /*------------------------------------------------------------ public constructor section */
    /**
     * Creates a cookie key from its Base64 encoded form.
     */
    public CookieKey(String string) {
    	if (string == null) {
    		throw new IllegalArgumentException ("KeyString cannot be null!");
    	}
    	this.keyString = string;
    }

    /**
     * Creates a cookie key by Base64 encoding the given key.
     */
    public CookieKey(Key key) {
    	if (key == null) {
    		throw new IllegalArgumentException ("Key value cannot be null!");
    	}
		try {
			// Only the raw encoded key bytes are kept; the key's own algorithm name is not stored.
			this.keyString = new String(Base64.encodeBase64(key.getEncoded()),ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("UTF-8 is not supported",e);
		}
    }

    /*------------------------------------------------------------ public section */

    public String getKeyString() {
    	return this.keyString;
    }
    
    public Key getKey() {
		Key result = null;
		if (this.keyString != null) {
			// Base64 text is ASCII, so decoding through the platform default charset gives back
			// the bytes encoded by the Key constructor.
			byte[] decodedBytes = Base64.decodeBase64(keyString.getBytes());
			// The rebuilt key is always labelled AES, whatever algorithm the original key used.
			result = new SecretKeySpec(decodedBytes, AES_ALGORIGTHM);
		}
		return result;
    }
}
