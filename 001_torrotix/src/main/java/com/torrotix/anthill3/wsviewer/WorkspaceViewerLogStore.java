package com.torrotix.anthill3.wsviewer;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.Paths;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Log storage for wsviewer command logs.  The plugin uploads logs via a web
 * service.  If directly writing files, be very careful about the file paths.
 * Ensure the paths are legal and do not relate to another key.
 */
public class WorkspaceViewerLogStore {

    private static final Logger log = Logger.getLogger(WorkspaceViewerLogStore.class);

    private final File base;
    /**
     * Synchronized because keys are added, checked and removed by calls that may come from several
     * threads.
     */
    private final Set<UUID> activeKeys;


    public WorkspaceViewerLogStore(File base) {
        Check.nonNull(base);

        this.base = base;

        if (log.isDebugEnabled()) {
            log.debug("wsviewer log storage at " + base.getAbsolutePath());
        }

        activeKeys = Collections.synchronizedSet(new HashSet<UUID>());
    }


    /**
     * Generate a new key for storing logs.
     */
    public UUID getKey() {
        UUID result = UUID.randomUUID();
        activeKeys.add(result);

        if (log.isDebugEnabled()) {
            log.debug("Created key " + result);
        }

        return result;
    }


    /**
     * Get an existing log file.
     */
    public File getLogFile(UUID key, String path)
        throws IOException {
        Check.nonNull(key);

        // Only keys issued by getKey and not yet deleted are accepted. Unknown or finished keys
        // are rejected.
        if (!activeKeys.contains(key)) {
            throw new IOException("Inactive log key " + key);
        }

        path = sanitize(path);

        return getFile(key, path);
    }


    /**
     * Open a file for log writing.
     * 
     * This will open the file for writing, overwriting if necessary.
     * Calling thread should close the returned stream.
     */
    public BufferedOutputStream writeLogFile(UUID key, String path)
        throws IOException {
        Check.nonNull(key);

        if (!activeKeys.contains(key)) {
            throw new IOException("Inactive log key " + key);
        }

        path = sanitize(path);
        File file = getFile(key, path);


        // Parent directories are created because a sanitized path may still contain
        // subdirectories.
        IO.mkdirs(file.getParentFile());

        if (log.isDebugEnabled()) {
            log.debug("Writing wsviewer log file " + file.getAbsolutePath());
        }

        return IO.openOutput(file);
    }


    /**
     * Remove all logs for a given key.
     */
    public void deleteLogs(UUID key)
        throws IOException {
        Check.nonNull(key);

        // remove returns false for an unknown or already deleted key, so a repeated call does
        // nothing.
        if (activeKeys.remove(key)) {
            if (log.isDebugEnabled()) {
                log.debug("Deleting logs for key " + key);
            }

            File dir = getFile(key, null);
            IO.delete(dir);
        }
    }


    /**
     * A null path gives the key's own directory, base/<uuid>.
     */
    private File getFile(UUID key, String path) {
        File result = new File(base, key.toString());
        if (path != null) {
            result = new File(result, path);
        }

        if (log.isDebugEnabled()) {
            log.debug("Using wsviewer log file " + result.getAbsolutePath());
        }

        return result;
    }


    /**
     * Ensure that the given path is valid.
     */
    private String sanitize(String path) {
        path = Paths.cleanSeparators(path);
        // For example, "/a/b.txt" becomes "a/b.txt" so that it resolves under the key directory.
        path = path.replaceAll("^/+", ""); // Remove leading slashes
        
        if (!Paths.isSafe(path)) {
            throw new IllegalArgumentException("Invalid path " + path);
        }

        // Must be a file reference, not some directory, dot directory stuff
        if (path.length() == 0) {
            throw new IllegalArgumentException("Invalid path " + path);
        }

        // "." would resolve to the key directory itself.
        if (path.equals(".")) {
            throw new IllegalArgumentException("Invalid path " + path);
        }

        // A trailing slash names a directory, not a file.
        if (path.endsWith("/")) {
            throw new IllegalArgumentException("Invalid path " + path);
        }

        // Checked again after the leading slashes are stripped, because a path such as "C:/x" is
        // absolute on Windows.
        if (new File(path).isAbsolute()) {
            throw new IllegalArgumentException("Invalid path " + path);
        }

        return path;
    }

}//End Class
