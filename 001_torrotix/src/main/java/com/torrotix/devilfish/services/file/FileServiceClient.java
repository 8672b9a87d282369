/*
 * Each method sends its argument as a named remote call through the shared ServiceMethodCaller,
 * then casts the returned object to the return type of the matching FileService method.
 */
package com.torrotix.devilfish.services.file;

import com.torrotix.commons.fileutils.FileDeletionResults;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.services.method.ServiceMethodCaller;

import java.io.File;
import java.io.IOException;

/**
 * Reaches the FileService of a remote process.
 */
public class FileServiceClient {

    private final ServiceMethodCaller caller;

    public FileServiceClient(ServiceMethodCaller caller) {
        this.caller = caller;
    }

    public FileInfo getFileInfo(File file)
    throws IOException, InternalServiceException {
        return (FileInfo) caller.call("getFileInfo", new Class[] {File.class}, new Object[] {file});
    }

    public FileInfo[] getFileInfoList(File dir)
    throws IOException, InternalServiceException {
        // For anything that is not a directory, the remote FileService answers with an empty array
        // rather than failing.
        return (FileInfo[]) caller.call("getFileInfoList", new Class[] {File.class}, new Object[] {dir});
    }

    public void deleteFile(File file)
    throws IOException, InternalServiceException {
        caller.call("deleteFile", new Class[] {File.class}, new Object[] {file});
    }

    public FileDeletionResults deleteFiles(File[] files)
    throws IOException, InternalServiceException {
        // The array sits inside a one-element Object[], so it travels as a single File[] argument
        // and not as several File arguments.
        return (FileDeletionResults) caller.call("deleteFiles", new Class[] {File[].class},
            new Object[] {files});
    }
}
