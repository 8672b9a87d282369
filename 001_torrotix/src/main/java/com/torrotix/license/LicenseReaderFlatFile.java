package com.torrotix.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.security.PublicKey;

/**
 * class used to read a signed lic file to and return a license object. note that
 * an exception is thrown if the license is not validated. reads a
 * license in the following format:
 *
 * <p>
 *
 * <pre>
 * LICENSE_NAME=license key &lt;new line character&gt;
 * LICENSEE_EMAIL=&lt;e-mail&gt; &lt;new line character&gt;
 * ...
 * ...
 * --signature--
 * &lt;encoded signature string. wrapped at 50 chars line max&gt;
 *
 * </pre>
 *
 */
public class LicenseReaderFlatFile implements LicenseReader {
    /**
     * the publicKey to use during validation
     */
    private PublicKey publicKey = null;

    /**
     * the encryption algorithm to use
     */
    private String encryption;

    /**
     * the constructor
     *
     * @param publicKey the key to use during the validation phase.
     */
    public LicenseReaderFlatFile(final PublicKey publicKey) {
        // Uses the default SHA1withDSA.
        this(publicKey, LicenseEncoder.getInstance().getSignatureAlgorithm());
    }

    /**
     * the constructor
     *
     * @param publicKey the key to use during the validation phase
     * @param encryption the encryption algorithm
     */
    public LicenseReaderFlatFile(final PublicKey publicKey,
        final String encryption) {
        if (publicKey == null) {
            throw new IllegalArgumentException("Public Key required for "
                + "LicenseReaderImplFlatFile");
        }

        if (encryption == null) {
            throw new IllegalArgumentException("Encryption Type required for "
                + "LicenseReaderImplFlatFile");
        }


        this.publicKey = publicKey;
        this.encryption = encryption;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torrotix.license.LicenseReader#read(
     * java.io.InputStream)
     */
    public License read(final InputStream inputStream)
        throws LicenseValidationException, IOException {
        // Decodes with the platform default charset.
        return read(new LineNumberReader(new InputStreamReader(inputStream)));
    }

    /**
     * reads the contents of an inputStream and create a license
     *
     *
     * @param reader reader to read license
     * @return the readed license
     * @throws LicenseValidationException the license read is not a valid one
     * @throws IOException failed to read license
     */
    public License read(final LineNumberReader reader)
        throws LicenseValidationException, IOException {
        String line = null;

        LicenseValidator lv = new LicenseValidator(publicKey, this.encryption);

        while ((line = reader.readLine()) != null) {
            // Splits at the first '=', so values may contain '=' but names cannot. Lines with no
            // '=', or starting with '=', are skipped unless they are the signature marker.
            if (line.indexOf("=") > 0) {
                int index = line.indexOf("=");

                lv.addEntry(line.substring(0, index), line.substring(index + 1));
            }
            else if (line.startsWith("--signature--")) {
                String dataToDecrypt = readSignature(reader);

                // decode the signature string into its bytes
                lv.setSignature(LicenseEncoder.getInstance()
                        .decode(dataToDecrypt));

                // Everything after the marker is signature text, so no more entries are read.
                break;
            }
        }

        // Entries are checked in file order, which must be the order they were signed in. A
        // mismatch ends in LicenseValidationException.
        return lv.validate();
    }

    /**
     * given that we've reached the "--signature--" line, read the signature
     * string. note that this only supports a single occurrence of a license
     * signature: all remaining lines are joined into it.
     *
     * @param reader the reader to read from
     * @return the encoded signature string
     * @throws IOException failed to read signature
     */
    protected String readSignature(final LineNumberReader reader)
        throws IOException {
        StringBuffer buffer = new StringBuffer();

        String line = null;

        while ((line = reader.readLine()) != null) {
            // Joined with no separator, which undoes the 50-character wrapping done by
            // LicenseWriterFlatFile.
            buffer.append(line);
        }

        return buffer.toString();
    }
}
