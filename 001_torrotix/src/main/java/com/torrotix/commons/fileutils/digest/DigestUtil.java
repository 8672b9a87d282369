package com.torrotix.commons.fileutils.digest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * Digests of files and streams, and the "ALGORITHM{hex}" form digests are stored in.
 */
public final class DigestUtil {

    private static final String DIGEST_FILE_NAME = ".ahs.digest";

    private DigestUtil() {
    }

    /**
     * The name of the file a directory's digests are kept in (see DigestProperties).
     */
    public static String getDigestFileName() {
        return DIGEST_FILE_NAME;
    }

    /**
     * The digest of the file's content in lower-case hex.
     */
    public static String getHexDigest(File file, String algorithm)
    throws NoSuchAlgorithmException, IOException {
        InputStream in = new FileInputStream(file);
        try {
            return new String(Hex.encodeHex(digest(in, algorithm)));
        }
        finally {
            in.close();
        }
    }

    /**
     * The digest of the rest of the stream in Base64; the stream is not closed.
     */
    public static String getBase64Digest(InputStream in, String algorithm)
    throws NoSuchAlgorithmException, IOException {
        return Base64.encodeBase64String(digest(in, algorithm));
    }

    /**
     * The algorithm of a stored digest "ALGORITHM{hex}"; null if the text has no "{".
     */
    public static String parseDigestAlgorithm(String digest) {
        if (digest == null) {
            return null;
        }
        int open = digest.indexOf('{');
        return open < 0 ? null : digest.substring(0, open);
    }

    /**
     * The hex digits of a stored digest "ALGORITHM{hex}"; the whole text if it is not in that
     * form.
     */
    public static String parseDigestHex(String digest) {
        if (digest == null) {
            return null;
        }
        int open = digest.indexOf('{');
        int close = digest.lastIndexOf('}');
        if (open < 0 || close < open) {
            return digest;
        }
        return digest.substring(open + 1, close);
    }

    private static byte[] digest(InputStream in, String algorithm)
    throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            md.update(buffer, 0, n);
        }
        return md.digest();
    }
}
