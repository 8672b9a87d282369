package com.torrotix.codestation2.server.archivers;

/**
 * Chooses which ArchiveWriter CodestationArtifactSetArchiverStream builds.
 */
public enum ArchiveType {
    /**
     * ZIP archive type using the ZIP file format.
     */
    ZIP, 
    /**
     * Tar archive type using the tar file format.
     */
    TAR,
    /**
     * TGZ is a tar archive compressed on the fly in GZip format.
     */
    TGZ,
    /**
     * RAW represents the archive set as a stream of bytes without
     * any file system markups- the archive set contents are directly
     * streamed.
     */
    RAW,
}
