package com.torrotix.devilfish.services.temp;

import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.services.var.VarService;

import java.io.File;
import java.io.IOException;

/**
 * Makes temporary files and directories in the directory named by a variable of the VarService.
 */
public class TempFileService implements Service {

    public static final String SERVICE_NAME = "TempFileService";

    private static volatile TempFileService instance;

    /**
     * Makes the service that getInstance() gives.
     *
     * @param varName the VarService variable holding the temporary directory
     */
    public static TempFileService createInstance(String varName) {
        TempFileService service = new TempFileService(varName);
        instance = service;
        return service;
    }

    public static TempFileService getInstance() {
        return instance;
    }

    private final String varName;

    protected TempFileService(String varName) {
        if (varName == null) {
            throw new NullPointerException("varName");
        }
        this.varName = varName;
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * @return the temporary directory, made if missing
     */
    public File getTempDirectory()
    throws IOException {
        VarService varService = VarService.getInstance();
        String path = varService != null ? varService.getVarValue(varName) : null;
        File dir = path != null ? new File(path) : new File(System.getProperty("java.io.tmpdir"));
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Unable to create temporary directory " + dir);
        }
        return dir;
    }

    public File createTempFile(String prefix, String suffix)
    throws IOException {
        return File.createTempFile(prefix, suffix, getTempDirectory());
    }

    /**
     * Makes a new empty directory whose name starts with the prefix and ends with the suffix.
     */
    public File createTempDir(String prefix, String suffix)
    throws IOException {
        File file = createTempFile(prefix, suffix);
        if (!file.delete() || !file.mkdir()) {
            throw new IOException("Unable to create temporary directory " + file);
        }
        return file;
    }
}
