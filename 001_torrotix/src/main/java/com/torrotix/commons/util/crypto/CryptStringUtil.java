package com.torrotix.commons.util.crypto;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Reversible encryption of short secrets (passwords) for storage in files and the database.
 * <p>
 * A value is encrypted with AES (CBC, PKCS5 padding) under a fixed application key and a fresh
 * random IV, and written as {@value #PREFIX} followed by the Base64 of IV and cipher text. Null
 * passes through both directions unchanged.
 */
public final class CryptStringUtil {

    static final String PREFIX = "{aes}";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final SecureRandom random = new SecureRandom();

    private static final SecretKeySpec KEY = createKey();

    private CryptStringUtil() {
    }

    /**
     * The encrypted form of the text; null for null.
     */
    public static String encrypt(String plain)
    throws GeneralSecurityException {
        if (plain == null) {
            return null;
        }
        byte[] iv = new byte[IV_LENGTH];
        synchronized (random) {
            random.nextBytes(iv);
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(UTF8));

        byte[] all = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
        return PREFIX + new String(Base64.encodeBase64(all), UTF8);
    }

    /**
     * The plain text of a value made by encrypt; null for null. Text that is not in the
     * encrypted form (a value stored plain, or empty) is returned as it is; text encrypted under
     * another key gives GeneralSecurityException.
     */
    public static String decrypt(String encrypted)
    throws GeneralSecurityException {
        if (encrypted == null) {
            return null;
        }
        byte[] all = decode(encrypted);
        if (all == null) {
            return encrypted;
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(all, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
        return new String(plain, UTF8);
    }

    /**
     * True if the text has the form encrypt produces.
     */
    public static boolean isEncrypted(String value) {
        return value != null && decode(value) != null;
    }

    /**
     * IV and cipher text of a value in encrypted form, or null if the value has another form.
     */
    private static byte[] decode(String value) {
        if (!value.startsWith(PREFIX)) {
            return null;
        }
        String body = value.substring(PREFIX.length()).trim();
        if (body.length() == 0 || !Base64.isBase64(body)) {
            return null;
        }
        byte[] all = Base64.decodeBase64(body);
        int cipherLength = all.length - IV_LENGTH;
        if (cipherLength <= 0 || cipherLength % 16 != 0) {
            return null;
        }
        return all;
    }

    private static SecretKeySpec createKey() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest("torrotix.commons.CryptStringUtil".getBytes(UTF8));
            return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
