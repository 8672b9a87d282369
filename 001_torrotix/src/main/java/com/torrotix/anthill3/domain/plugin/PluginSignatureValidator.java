package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.plugin.PluginValidationException;
import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.util.IO;
import com.torrotix.license.License;
import com.torrotix.license.LicenseReaderFlatFile;
import com.torrotix.license.LicenseValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * This class checks to see if the plugin signature and digests match, plus tests to see if the signature
 * file is signed with the bundled public key.
 *
 */
public class PluginSignatureValidator {

    /**
     * Name that the signature file lives under in the plugin's zip file.
     * Example: <plugin.zip>/<PLUGIN_SIG_FILE>
     */
    public static final String PLUGIN_SIG_FILE = "plugin.sig";
    /**
     * Every entry is hashed with this algorithm; plugin.sig may list each digest in either Base64
     * or hex form.
     */
    public static final String DIGEST_ALG = "SHA-256";

    private final ZipFile pluginFile;
    private final String signature;

    /**
     * The signature file is read once, here. If the zip has no plugin.sig, signature stays null
     * and isSigned() returns false.
     */
    public PluginSignatureValidator(ZipFile pluginFile) throws IOException {
        this.pluginFile = pluginFile;
        InputStream sigStream = getInputStream(PLUGIN_SIG_FILE);
        if (sigStream == null) {
            this.signature = null;
        }
        else {
            this.signature = IO.readText(IO.reader(sigStream));
        }
    }

    public ZipFile getPluginFile() {
        return pluginFile;
    }


    public boolean isSigned() {
        return signature != null;
    }

    /**
     * Tests to see if the <code>pluginFile</code> given in the constructor has a valid signature.
     *
     * @throws LicenseValidationException if the signature file is invalid
     * @throws GeneralSecurityException if the signature was computed with an unsupported or invalid algorithm
     * @throws IOException if there is an error reading the zip file
     * @throws PluginValidationException if a particular file is missing or not signed in the plugin.sig
     *
     * @see PluginSignatureValidator#PLUGIN_SIG_FILE
     */
    public final void validateSignature() throws LicenseValidationException, GeneralSecurityException, IOException, PluginValidationException {
        ZipFile zipFile = getPluginFile();
        // Callers must check isSigned() first, because an unsigned plugin is a state error here,
        // not a validation failure.
        if (!isSigned()) {
            throw new IllegalStateException("Plugin is not signed");
        }
        // The signature of plugin.sig itself is checked against the bundled key before any of its
        // entries are used. Each property name is a zip entry path, and each value is that entry's
        // digest.
        License license = parse(signature);
        List<String> signedFiles = Arrays.asList(license.getPropertyNameArray());
        List<? extends ZipEntry> zipEntryList = Collections.list(zipFile.entries());

        // Every file that plugin.sig lists must exist in the zip.
        for (String file : license.getPropertyNameArray()) {
            if (zipFile.getEntry(file) == null) {
                throw new PluginValidationException("File " + file + " is referenced by "
                        + PLUGIN_SIG_FILE + " but not present in plugin");
            }
        }

        // add one for the plugin.sig within the zip file itself
        if (zipEntryList.size() != signedFiles.size() + 1) {
            // This set is only built to name the offending entries in the message. Example: 5
            // entries (including plugin.sig) with 3 signed gives 5 != 3 + 1, so the other entry is
            // reported.
            Set<String> zippedFiles = new HashSet<String>();
            for (ZipEntry entry : zipEntryList) {
                zippedFiles.add(entry.getName());
            }

            // leave only the files that are not signed
            zippedFiles.remove(PLUGIN_SIG_FILE);
            zippedFiles.removeAll(signedFiles);
            throw new PluginValidationException(
                    "File(s) " + Arrays.toString(zippedFiles.toArray())
                    + " in plugin file is not signed by "
                    + PLUGIN_SIG_FILE);
        }

        for (ZipEntry entry : zipEntryList) {
            String entryName = entry.getName();
            if (!PLUGIN_SIG_FILE.equals(entryName)) {
                // Every entry except plugin.sig, including any directory entry, needs exactly one
                // digest value.
                String[] values = license.getPropertyValueArray(entryName);


                if (values.length == 0) {
                    throw new PluginValidationException("File " + entryName + " in plugin is not signed by " + PLUGIN_SIG_FILE);
                }
                if (values.length > 1) {
                    throw new PluginValidationException(PLUGIN_SIG_FILE + " has repeated entries for " + entryName);
                }

                String expectedDigest = values[0];
                String actualDigest64 = DigestUtil.getBase64Digest(getInputStream(entryName), DIGEST_ALG);
                String actualDigestHex = convert64ToHex(actualDigest64);
                // The entry is accepted if either encoding matches. The comparison is
                // case-sensitive, and Hex.encodeHex gives lowercase, so hex digests must be
                // lowercase.
                if (!expectedDigest.equals(actualDigest64) && !expectedDigest.equals(actualDigestHex)) {
                    throw new PluginValidationException("Signature of file " + entryName
                            + " was Hex (" + actualDigestHex + ")" + " and Base64 ("
                            + actualDigest64 + ")" + " but " + PLUGIN_SIG_FILE
                            + " lists it as " + expectedDigest);
                }
            }
        }
    }

    /**
     * Re-encodes a Base64 digest as lowercase hex. Example: "AAEC" decodes to bytes 00 01 02 and
     * becomes "000102".
     */
    String convert64ToHex(String base64) {
        byte[] actualBytes = Base64.decodeBase64(base64.getBytes());
        String actualDigestHex = new String(Hex.encodeHex(actualBytes));
        return actualDigestHex;
    }

    /**
     * Returns null rather than throwing when the entry is absent; the constructor relies on this
     * to detect a missing plugin.sig.
     */
    InputStream getInputStream(String entryName) throws IOException {
        ZipEntry entry = getPluginFile().getEntry(entryName);
        if (entry == null) {
            return null;
        }
        return getPluginFile().getInputStream(entry);
    }

    /**
     * Parses the license, checking its signature.
     * If valid, the license (with properties) is returned.
     * If invalid, a {@link LicenseValidationException} is thrown.
     */
    private License parse(String licenseStr)
            throws LicenseValidationException, GeneralSecurityException, IOException, PluginValidationException {
        PublicKey key;
        // The public key is an X.509-encoded DSA key read from the classpath resource
        // torrotix.key. Without it the signature can't be checked and the plugin is refused.
        URL resource = getResource();
        if (resource == null) {
            throw new PluginValidationException("The key to check " + PLUGIN_SIG_FILE + " was not found");
        }
        InputStream fin = resource.openStream();
        try {
            byte[] keyBytes = IO.read(fin);
            X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("DSA");
            key = keyFactory.generatePublic(publicSpec);
        }
        finally {
            // The stream is closed even when key decoding fails.
            IO.close(fin);
        }

        // The algorithm here must match the one used to sign plugin.sig.
        LicenseReaderFlatFile licenseReader = new LicenseReaderFlatFile(key, "SHA1withDSA");
        return licenseReader.read(new LineNumberReader(new StringReader(licenseStr)));
    }

    private URL getResource() {
        return getClass().getClassLoader().getResource("torrotix.key");
    }
}
