package com.torrotix.license;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * class used to write out a license representation in a file. file is formatted
 * as follows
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
public class LicenseWriterFlatFile implements LicenseWriter {

    /**
     * license line length. max number of characters in a line
     */
    public static final int LINE_LENGTH = 50;

    /**
     * license to use
     */
    private License license = null;

    /**
     * Default constructor
     *
     * @param license
     *            the license to write
     */
    public LicenseWriterFlatFile(final License license) {
        if (license == null) {
            throw new IllegalArgumentException("License required for "
                    + "LicenseWriterImplFlatFile");
        }

        this.license = license;
    }

    /**
     * write this license to a given output stream
     *
     * @param outStream
     *            the stream to write to
     * @throws IOException
     *             failed to write license
     */
    public void write(final OutputStream outStream) throws IOException {
        // The writer is flushed but never closed, so the caller still owns the stream. PrintWriter
        // does not throw IOException; write errors only show through checkError.
        PrintWriter writer = new PrintWriter(outStream);

        write(writer);
    }

    /**
     * write this license using a given PrintWriter
     *
     * @param writer
     *            the writer to use
     * @throws IOException
     *             failed to write license
     */
    public void write(final PrintWriter writer) throws IOException {
        // get the licenses, write them out
        LicenseEntry[] entries = license.getEntries();

        for (int i = 0; i < entries.length; i++) {
            // The file holds plain name=value lines. The length suffix from formatEntry belongs to
            // the signed data only.
            writer.println(LicenseEncoder.getInstance().formatPair(
                    entries[i].name, entries[i].value));
        }

        writer.println("--signature--");

        // write out the signature

        String signature = LicenseEncoder.getInstance()
                .encode(license.getSignature());

        // Wraps the Base64 text at 50 characters, so a 64-character signature gives lines of 50
        // and 14. An empty signature writes nothing after the marker. The reader joins these lines
        // back together.
        while (signature.length() > 0) {
            int lineLength = (LINE_LENGTH > signature.length()) ? signature
                    .length() : LINE_LENGTH;

            writer.println(signature.substring(0, lineLength));
            signature = signature.substring(lineLength);
        }

        writer.flush();

        return;
    }

}
