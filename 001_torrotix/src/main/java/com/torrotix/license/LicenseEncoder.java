package com.torrotix.license;

import org.apache.commons.codec.binary.Base64;

/**
 * used to encode and decode licenses, as well as get the appropriate encryption
 * algorithm for it.
 *
 */
public class LicenseEncoder {
    /**
     * static instance of a coder
     */
    private static LicenseEncoder instance = new LicenseEncoder();

    /**
     * get an instance of this encoder
     *
     * @return the instance
     */
    public static LicenseEncoder getInstance() {
        // One shared instance with no state.
        return instance;
    }

    /**
     * instantiate a new instance. made private to make sure only one is used
     */
    private LicenseEncoder() {
        super();
    }

    /**
     * format a name-value pair for encrypting/decrypting
     *
     * @param name
     *            license variable name
     * @param value
     *            license variable value
     * @return name=value string
     */
    public String formatPair(String name, String value) {
        return name + "=" + value;
    }

    /**
     * format an entry for encrypting/decrypting
     *
     * @param entry
     *            the entry to format
     * @return the formatted string.
     */
    public String formatEntry(final LicenseEntry entry) {
        String r = formatPair(entry.name, entry.value);

        // Appends the length of the pair, so name A and value xy give "A=xy4". The signed data is
        // these strings run together with no separator, so maker and validator must format entries
        // the same way.
        return r + r.length();
    }

    /**
     * given a byte array (such as a signature created by encrypting data), get
     * back a simple String object
     *
     * @param bytes
     *            raw byte array
     * @return string representation of array
     */
    public String encode(byte[] bytes) {
        // Base64 text with no line breaks. LicenseWriterFlatFile does the wrapping.
        return new String(Base64.encodeBase64(bytes));
    }

    /**
     * given a a string on encoded bytes, return the original byte array
     *
     * @param s
     *            the encoded string
     * @return the bytes
     */
    public byte[] decode(String s) {
        return Base64.decodeBase64(s.getBytes());
    }

    /**
     * get the algorithm used for key pair generation
     *
     * @return the algorithm used
     */
    public String getKeyAlgorithm() {
        return "DSA";
    }

    /**
     * get the algorithm used to sign a license
     *
     * @return the algorithm used
     */
    public String getSignatureAlgorithm() {
        // Default for both signing and checking. It must pair with the DSA key algorithm above.
        return "SHA1withDSA";
    }
}
