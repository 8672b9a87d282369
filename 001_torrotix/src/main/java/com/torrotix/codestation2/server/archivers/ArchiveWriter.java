package com.torrotix.codestation2.server.archivers;

import java.io.OutputStream;

/**
 * CodestationArtifactSetArchiverStream calls this on a worker thread whose stream feeds a pipe,
 * and closes that stream itself afterwards.
 */
public interface ArchiveWriter {

    /**
     * Creates an archiver and writes the file contents using it to stream.
     * It is up to the implementation to ensure that the generated
     * file is appropriately compressed if appropriate.
     * 
     * @param stream The output stream to write to when the archive is
     *        generated.
     * 
     * @throws Exception If any exception or error occurs while
     *         building the archive.
     */
    public void writeArchiveToStream(final OutputStream stream)
    throws Exception;
}
