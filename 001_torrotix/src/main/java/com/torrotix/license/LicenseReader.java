package com.torrotix.license;

import java.io.IOException;
import java.io.InputStream;

/**
 * interface to something that can read a license from an input stream
 *
 */
public interface LicenseReader {

    /**
     * reads the contents of an inputStream and create a license
     *
     * @param inputStream
     *            stream to read license
     * @return the readed license
     * @throws LicenseValidationException
     *             the license read is not a valid one
     * @throws IOException
     *             failed to read license
     */
    public License read(InputStream inputStream)
        throws LicenseValidationException, IOException;
}
