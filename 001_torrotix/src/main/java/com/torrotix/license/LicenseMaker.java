package com.torrotix.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * generates a license signature
 */
public class LicenseMaker {

    /**
     * The exit code for a successful run.
     */
    private static final int SUCCESS_EXIT_CODE = 0;

    /**
     * The exit code for an error during execution.
     */
    private static final int ERROR_EXIT_CODE = 1;

    /**
     * the list of entries for the signature
     */
    private List entries = new ArrayList();

    /**
     * the private key
     */
    private PrivateKey privateKey;

    /**
     * encryption algorithm
     */
    private String encryption;

    /**
     * main method
     *
     * @param args args to use
     */
    public static void main(String[] args) {
        // Exits with 0 only when the three required options are given, both input files exist and
        // generation succeeds. Every path ends in System.exit.
        int exitCode = SUCCESS_EXIT_CODE;

        String keyFileName = null;

        String encryption = LicenseEncoder.getInstance().getSignatureAlgorithm();

        String keyAlgorithm = LicenseEncoder.getInstance().getKeyAlgorithm();

        String propertiesFileName = null;

        String licenseFileName = null;

        String publicKeyFileName = null;

        if (args.length == 0) {
            printUsage();

            exitCode = ERROR_EXIT_CODE;
        }
        else {
            // Each option takes the following argument as its value. Unrecognised arguments are
            // ignored. No option sets the key algorithm, so it stays DSA.
            for (int i = 0; i < args.length; i++) {
                if ("-key".equals(args[i])) {
                    ++i;

                    keyFileName = args[i];
                }
                else if ("-encryption".equals(args[i])) {
                    ++i;

                    encryption = args[i];
                }
                else if ("-props".equals(args[i])) {
                    ++i;

                    propertiesFileName = args[i];
                }
                else if ("-license".equals(args[i])) {
                    ++i;

                    licenseFileName = args[i];
                }
                else if ("-public".equals(args[i])) {
                    ++i;

                    publicKeyFileName = args[i];
                }
            }

            // -public is optional. Without it no validation runs and no success message is
            // printed.
            if ((keyFileName != null) && (propertiesFileName != null)
                && (licenseFileName != null)) {
                File keyFile = new File(keyFileName);

                File propertiesFile = new File(propertiesFileName);

                File licenseFile = new File(licenseFileName);

                // isFile already implies exists. The license file is not checked, so it is created
                // or overwritten.
                if (keyFile.isFile() && keyFile.exists()) {
                    if (propertiesFile.isFile() && propertiesFile.exists()) {
                        try {
                            File publicKeyFile = null;

                            if (publicKeyFileName != null) {
                                publicKeyFile = new File(publicKeyFileName);
                            }

                            generateLicenseFile(keyFile, keyAlgorithm,
                                    encryption, propertiesFile, licenseFile,
                                    publicKeyFile);

                            if (publicKeyFile != null) {
                                System.out.println(
                                    "License generated and validated in "
                                            + licenseFile);
                            }
                        }
                        catch (Exception ex) {
                            System.out.println("Exception occurred while "
                                    + "creating the license: " + ex.getMessage());

                            ex.printStackTrace();

                            // Any failure, including a failed validation, gives exit code 1.
                            exitCode = ERROR_EXIT_CODE;
                        }
                    }
                    else {
                        System.out.println("Specified license properties file "
                                + "does not exist or is not a file: "
                                + propertiesFileName);

                        exitCode = ERROR_EXIT_CODE;
                    }
                }
                else {
                    System.out.println("Specified private key file does not "
                            + "exist or is not a file: " + keyFileName);

                    exitCode = ERROR_EXIT_CODE;
                }
            }
            else {
                printUsage();

                exitCode = ERROR_EXIT_CODE;
            }
        }

        System.exit(exitCode);
    }

    /**
     * Create the license input stream objects.
     *
     * @param privateKeyStream the stream used to generate the private key.
     * @param keyAlgorithm the algorithm used to generate the key object.
     * @param encryption the algorithm used to generate the signature.
     * @param propertiesStream the properties that are to be used to define the
     *            license.
     * @param publicKeyStream used to validate that the license was generated
     *            correctly.
     * @return a license object with the specified values.
     * @throws IOException if there is a problem with a stream object.
     * @throws GeneralSecurityException if there is a problem generating
     *             encryption objects.
     * @throws LicenseCreationException if there is a problem creating the
     *             license.
     * @throws LicenseValidationException if there is a problem validating the
     *             license.
     */
    public static License createLicense(final InputStream privateKeyStream,
            final String keyAlgorithm, final String encryption,
            final Properties propertiesStream,
            final InputStream publicKeyStream)
        throws IOException, GeneralSecurityException,
            LicenseCreationException, LicenseValidationException {

        // First generate a license object.

        byte[] privateEncoded = readAll(privateKeyStream);

        // The key algorithm must match the one that produced the key bytes. KeyGenerator writes
        // DSA keys.
        KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm);

        PrivateKey privateKey =
                keyFactory.generatePrivate(
                        new PKCS8EncodedKeySpec(privateEncoded));

        LicenseMaker licenseMaker = new LicenseMaker(privateKey, encryption);

        // Properties gives keys in hash order, not file order. The signature covers this order, so
        // the check below reuses the license's own entry order.
        Enumeration keys = propertiesStream.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();

            String value = propertiesStream.getProperty(key);

            licenseMaker.addEntry(key, value);
        }

        License license = licenseMaker.sign();

        // Generate the PublicKey object and use it to validate the license.
        // If the public key stream is null, then this validation is skipped.

        if (publicKeyStream != null) {
            // Both streams are read to the end but not closed here. The caller owns them.
            byte[] publicEncoded = readAll(publicKeyStream);

            PublicKey publicKey =
                    keyFactory.generatePublic(new X509EncodedKeySpec(
                            publicEncoded));

            LicenseValidator licenseValidator =
                    new LicenseValidator(publicKey);

            LicenseEntry[] licenseEntries = license.getEntries();

            for (int ctr = 0; ctr < licenseEntries.length; ctr++) {
                licenseValidator.addEntry(licenseEntries[ctr].name,
                        licenseEntries[ctr].value);
            }

            // Verifies with the default SHA1withDSA, whatever encryption was passed in.
            licenseValidator.setSignature(license.getSignature());

            // This step will throw an exception if there is a problem.

            licenseValidator.validate();
        }

        return license;
    }

    /**
     * This call does the work of creating the license file.  It will throw an
     * exception if there are any problems.  If the public key file is not null,
     * it will also check if the generated license can be validated.
     *
     * @param privateKeyFile the file containing the encoded private key.
     * @param keyAlgorithm the algorithm used to generate the key object.
     * @param encryption the algorithm used to generate the signature.
     * @param propertiesFile the properties that are to be used to define the
     *            license.
     * @param licensePathFile the license file to be created.
     * @param publicKeyFile used to validate that the license was generated
     *            correctly.
     * @throws IOException if there is a problem with a stream object.
     * @throws GeneralSecurityException if there is a problem generating
     *            encryption objects.
     * @throws LicenseCreationException if there is a problem creating the license.
     * @throws LicenseValidationException if there is a problem validating the
     *            license.
     */
    public static void generateLicenseFile(final File privateKeyFile,
            final String keyAlgorithm, final String encryption,
            final File propertiesFile, final File licensePathFile,
            final File publicKeyFile)
        throws IOException, GeneralSecurityException,
            LicenseCreationException, LicenseValidationException {

        // read in the encoded private key
        byte[] privateEncoded = readFile(privateKeyFile);

        KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm);

        PrivateKey privateKey =
                keyFactory.generatePrivate( new PKCS8EncodedKeySpec(
                        privateEncoded));
        LicenseMaker maker = new LicenseMaker(privateKey, encryption);

        // load up the properties file
        BufferedReader reader = new BufferedReader(new FileReader(propertiesFile));

        // close errors are only ignored when reading already failed
        boolean failed = true;

        try {
            String line = null;

            while ((line = reader.readLine()) != null) {
                // Parsed by hand, not with Properties. Each line is split at its first '=' and
                // both sides are trimmed, so "a = b" gives name a and value b. Lines without '='
                // are skipped, file order is kept and repeated names stay separate entries.
                if (line.indexOf('=') != -1) {
                    String key = line.substring(0,
                            line.indexOf('=')).trim();

                    String value = line.substring(line.indexOf('=')
                            + 1).trim();

                    maker.addEntry(key, value);
                }
            }

            failed = false;
        }
        finally {
            // After a failed read, a close error is swallowed so the read exception propagates.
            // After a clean read, a close error is thrown.
            if (failed) {
                try {
                    reader.close();
                }
                catch (Throwable t) {
                    // ignore;
                }
            }
            else {
                reader.close();
            }
        }

        License license = maker.sign();

        // save the license file
        LicenseWriter writer = new LicenseWriterFlatFile(license);

        // The file is written before any validation, so it stays on disk even if the checks below
        // fail.
        OutputStream os = new FileOutputStream(licensePathFile);

        try {
            writer.write(os);
        }
        finally {
            os.close();
        }

        // Checks twice: first the in-memory entries, then the file read back from disk. Writer and
        // reader formats must agree for the second check to pass.
        if (publicKeyFile != null) {
            // read in the encoded public key
            byte[] publicEncoded = readFile(publicKeyFile);

            PublicKey publicKey = keyFactory.generatePublic(
                new X509EncodedKeySpec(publicEncoded));

            // Like the reader below, this verifies with SHA1withDSA regardless of the encryption
            // argument.
            LicenseValidator licenseValidator =
                new LicenseValidator(publicKey);

            LicenseEntry[] entries = license.getEntries();

            for (int i = 0; i < entries.length; i++) {
                licenseValidator.addEntry(entries[i].name, entries[i].value);
            }

            licenseValidator.setSignature(license.getSignature());

            licenseValidator.validate();

            // read the license file back to validate it

            LicenseReader reader2 = new LicenseReaderFlatFile(publicKey,
                    "SHA1withDSA");

            InputStream inp = new FileInputStream(licensePathFile);

            try {
                reader2.read(inp);
            }
            finally {
                inp.close();
            }
        }

        return;
    }

    /**
     * given a file name, read the contents of the file and return its contents
     * as a byte array.
     *
     * @param file the file to read
     *
     * @return the file contents in a byte array
     *
     * @throws IOException there was a problem reading the file.
     */
    private static byte[] readFile(final File file) throws IOException {
        InputStream is = new FileInputStream(file);

        try {
            return readAll(is);
        } finally {
            is.close();
        }
    }

    /**
     * given an input stream, read the contents of the stream and return
     * its contents as a byte array.
     *
     * @param is the stream to read
     *
     * @return the file contents in a byte array
     *
     * @throws IOException there was a problem reading the file.
     */
    private static byte[] readAll(InputStream is) throws IOException {
        // Grows the array by copying at each chunk of up to 128 bytes, which is enough for small
        // key files. -1 at end of stream ends the loop.
        byte[] bytes = new byte[0];

        byte[] buf = new byte[128];

        int len = is.read(buf);

        while (len > 0) {
            byte[] temp = new byte[bytes.length + len];

            System.arraycopy(bytes, 0, temp, 0, bytes.length);

            System.arraycopy(buf, 0, temp, bytes.length, len);

            bytes = temp;

            len = is.read(buf);
        }

        return bytes;
    }

    /**
     * print usage information
     */
    private static void printUsage() {
        System.out.println("LicenseMaker Usage:" + "\n"
                + "    -key        the private key file" + "\n"
                + "    -license    the output license file" + "\n"
                + "    -props      the input license properties" + "\n"
                + "    -encryption [optional] the encryption type");
    }

    /**
     * constructor with an input verified private key
     *
     * @param privateKey the key to use to sign the license entries.
     */
    public LicenseMaker(final PrivateKey privateKey) {
        // Uses the default SHA1withDSA.
        this(privateKey, LicenseEncoder.getInstance().getSignatureAlgorithm());
    }

    /**
     * constructor with an input verified private key
     *
     * @param privateKey the key to use to sign the license entries.
     * @param encryption the encryption algorithm.
     */
    public LicenseMaker(final PrivateKey privateKey, final String encryption) {
        if (privateKey == null) {
            throw new IllegalArgumentException("Private Key required for "
                + "LicenseMaker");
        }

        if (encryption == null) {
            throw new IllegalArgumentException("Encryption Type required for "
                + "LicenseMaker");
        }

        this.privateKey = privateKey;
        this.encryption = encryption;
    }

    /**
     * constructor with the private key specified as a stream.
     *
     * @param privateKeyStream the stream used to generate the private key.
     * @param encryption the encryption algorithm used.
     * @param keyAlgorithm the algorithm used to generate the key object.
     *
     * @throws IOException if the stream cannot be read.
     */
    public LicenseMaker(final InputStream privateKeyStream,
            final String encryption, final String keyAlgorithm)
        throws IOException {
        if (privateKeyStream == null) {
            throw new IllegalArgumentException("InputStream required for "
                + "LicenseMaker");
        }

        if (encryption == null) {
            throw new IllegalArgumentException("Encryption Type required for "
                + "LicenseMaker");
        }

        if (keyAlgorithm == null) {
            throw new IllegalArgumentException("Key Type required for "
                + "LicenseMaker");
        }

        // The whole stream is read before the key is parsed. The stream is not closed here.
        byte[] encoded = readAll(privateKeyStream);

        try {
            KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm);

            this.privateKey =
                    keyFactory.generatePrivate( new PKCS8EncodedKeySpec(
                            encoded));

            this.encryption = encryption;
        }
        catch (Exception e) {
            // Any failure in key lookup or parsing surfaces as IOException.
            throw new IOException("Error reading key from input stream: "
                + e.getMessage());
        }
    }

    /**
     * add a new entry and its value
     *
     * @param name entry name
     * @param value entry value
     */
    public void addEntry(final String name, final String value) {
        // Entries are signed in the order added. Duplicate names are kept as separate entries.
        entries.add(new LicenseEntry(name, value));
    }

    /**
     * sign the entries for this license
     *
     * @return the license made
     *
     * @throws LicenseCreationException if there is a problem with the params.
     */
    public License sign() throws LicenseCreationException {
        Signature signer = null;

        try {
            // get a signature object and initialize it with the private key
            signer = Signature.getInstance(this.encryption);
            signer.initSign(privateKey);

            for (int i = 0; i < entries.size(); i++) {
                LicenseEntry entry = (LicenseEntry) entries.get(i);
                // Each entry is fed as name=value plus its length, in the platform default
                // charset. LicenseValidator must feed the same bytes in the same order.
                signer.update(
                        LicenseEncoder.getInstance().formatEntry(entry).
                            getBytes());
            }

            // sign the entries
            byte[] signature = signer.sign();

            // The License keeps this same list. Entries added after sign show in its getEntries
            // but not in getNames or getValues.
            return new License(entries, signature);
        }
        catch (NoSuchAlgorithmException e) {
            throw new LicenseCreationException(e);
        }
        catch (InvalidKeyException e) {
            throw new LicenseCreationException(e);
        }
        catch (SignatureException e) {
            throw new LicenseCreationException(e);
        }
    }
}
