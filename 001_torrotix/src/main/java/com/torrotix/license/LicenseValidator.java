package com.torrotix.license;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

/**
 * class used to add entries and validate a license signature.
 */
public class LicenseValidator {

    /**
     * list of entries for the license
     */
    private List entries = new ArrayList();

    /**
     * the publicKey to use during validation
     */
    private PublicKey publicKey = null;

    /**
     * the encryption algorithm to use
     */
    private String encryption;

    /**
     * the signature to check
     */
    private byte[] signature = null;

    /**
     * the constructor
     *
     * @param publicKey
     *            the key to use during the validation phase.
     */
    public LicenseValidator(final PublicKey publicKey) {
        // Uses the default SHA1withDSA.
        this(publicKey, LicenseEncoder.getInstance().getSignatureAlgorithm());
    }

    /**
     * the constructor
     *
     * @param publicKey
     *            the key to use during the validation phase
     * @param encryption
     *            the encryption algorithm.
     */
    public LicenseValidator(final PublicKey publicKey, final String encryption) {
        if (publicKey == null) {
            throw new IllegalArgumentException("Public Key required for "
                    + "LicenseValidator");
        }

        if (encryption == null) {
            throw new IllegalArgumentException("Encryption Type required for "
                    + "LicenseValidator");
        }

        this.publicKey = publicKey;
        this.encryption = encryption;
    }

    /**
     * set the signature to verify
     *
     * @param signature
     *            the signature
     */
    public void setSignature(final byte[] signature) {
        this.signature = signature;
    }

    /**
     * add a license entry with a single value
     *
     * @param name
     *            the entry name
     * @param value
     *            the entry value
     */
    public void addEntry(final String name, final String value) {
        // Entries must be added in the order they were signed. Any change in order or content
        // fails the check.
        this.entries.add(new LicenseEntry(name, value));
    }

    /**
     * add a license entry with multiple values
     *
     * @param name
     *            the entries names
     * @param values
     *            the entries values
     */
    public void addEntries(final String name, final String[] values) {
        // Each value becomes its own entry under the same name, in array order. An empty array
        // adds nothing.
        for (int i = 0; i < values.length; i++) {
            this.entries.add(new LicenseEntry(name, values[i]));
        }
    }

    /**
     * validate the signature
     *
     * @return the license being validated
     *
     * @throws LicenseValidationException
     *             the license did not validate
     */
    public License validate() throws LicenseValidationException {
        Signature verifier = null;
        boolean isValid = false;

        try {
            // get a signature object and initialize it with the public key
            verifier = Signature.getInstance(this.encryption);
            // The key and algorithm must match the pair and algorithm used by the signer.
            verifier.initVerify(publicKey);

            // add each entry and its value
            for (int i = 0; i < this.entries.size(); i++) {
                LicenseEntry entry = (LicenseEntry) this.entries.get(i);
                // Same bytes as LicenseMaker.sign, e.g. "A=xy4" for name A and value xy.
                verifier.update(LicenseEncoder.getInstance().formatEntry(entry)
                        .getBytes());
            }

            // return the results of our validation
            isValid = verifier.verify(signature);
        }
        catch (NoSuchAlgorithmException e) {
            throw new LicenseValidationException(e);
        }
        catch (InvalidKeyException e) {
            throw new LicenseValidationException(e);
        }
        catch (SignatureException e) {
            throw new LicenseValidationException(e);
        }

        // Both a mismatch and a security error end as LicenseValidationException. Only a verified
        // signature returns a License.
        if (isValid) {
            // The returned License shares this validator's entry list.
            return new License(this.entries, this.signature);
        }
        else {
            throw new LicenseValidationException("License is not valid.");
        }
    }

    /**
     * get the entries as a string, each field on a separate line
     *
     * @return a string representation of the license fields
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < this.entries.size(); i++) {
            LicenseEntry entry = (LicenseEntry) this.entries.get(i);
            // Shows the signed form, with the length suffix.
            buffer.append(LicenseEncoder.getInstance().formatEntry(entry));
            buffer.append(System.getProperty("line.separator"));
        }

        return buffer.toString();
    }
}
