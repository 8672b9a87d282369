package com.torrotix.license;

import java.io.IOException;
import java.io.OutputStream;

/**
 * interface to something that can write a license object to an output stream
 *
 */
public interface LicenseWriter {

    /**
     * write this license to a given output stream
     *
     * @param outStream
     *            the stream to write to
     * @throws IOException failed to write license
     */
    public void write(OutputStream outStream) throws IOException;
}
