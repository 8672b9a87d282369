package com.torrotix.anthill3.runtime.scripting.session;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.devilfish.services.var.VarService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

/**
 * Work with Sessions from a StepExecutor.
 *
 * When a build job is running, the StepExecutor has a session (to allow
 * scripts to set properties for subsequent steps).
 *
 * In order to enable storage/recovery of the session we have this static
 * class which is set to store sessions in the temporary directory.
 */
public class StepExecutorSession {

    private static final Logger log = Logger.getLogger(StepExecutorSession.class);

    /**
     * Resolved once, when the class loads. Each job uses a subdirectory named by its trace id; for
     * id 42 the file is <temp.dir>/42/stepExecutorSession.ser.
     */
    private static final File TEMP_DIR =
            new File(VarService.getInstance().getVarValue("anthill3/temp.dir"));

    private static final String SESSION_FILE_NAME = "stepExecutorSession.ser";

    /**
     * Get the session related to the current job.
     *
     * @return the session
     */
    public static Session getCurrent() {
        Session result = null;

        // Returns null when no step executor is current or it has no session.
        StepExecutor stepExecutor = StepExecutor.getCurrent();
        if (stepExecutor != null) {
            result = stepExecutor.getSession();
        }

        return result;
    }

    /**
     * Get the session related to a job trace.
     *
     * @param jobTrace the job trace to get the session for, may be null.
     * @return the session if available, otherwise null.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static Session recoverForJobTrace(JobTrace jobTrace) throws IOException, ClassNotFoundException {
        Session result = null;

        if (jobTrace != null) {
            String idStr = String.valueOf(jobTrace.getId());
            // A missing temp dir, job directory or file each yield null rather than an exception.
            if (TEMP_DIR.exists()) {
                File parentDir = new File(TEMP_DIR, idStr);
                if (parentDir.exists() && parentDir.isDirectory()) {
                    File serFile = new File(parentDir, SESSION_FILE_NAME);
                    if (serFile.exists()) {
                        FileInputStream fileIn = new FileInputStream(serFile);
                        try {
                            ObjectInputStream in = new ObjectInputStream(fileIn);
                            // A file written by classes that are no longer present fails with
                            // ClassNotFoundException, which propagates to the caller.
                            result = (Session)in.readObject();
                        }
                        finally {
                            try {
                                fileIn.close();
                            }
                            catch (IOException ioe) { }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Cleanup for a job trace.
     * @param jobTrace the job trace, may be null.
     */
    public static void cleanupForJobTrace(JobTrace jobTrace) {
        if (jobTrace != null) {
            String idStr = String.valueOf(jobTrace.getId());
            if (TEMP_DIR.exists()) {
                File parentDir = new File(TEMP_DIR, idStr);
                if (parentDir.exists() && parentDir.isDirectory()) {
                    File serFile = new File(parentDir, SESSION_FILE_NAME);
                    // Nothing is removed unless the session file exists, so an empty leftover job
                    // directory stays in place.
                    if (serFile.exists()) {
                        if (!serFile.delete()) {
                            log.warn("Unable to delete file '" + serFile.getPath() + "'.");
                        }
                        // The job directory is deleted only once it is empty, keeping any other
                        // files in it. listFiles returns null on an I/O error, and that case is
                        // also treated as empty.
                        if ((parentDir.listFiles() == null) || (parentDir.listFiles().length == 0)) {
                            if (!parentDir.delete()) {
                                log.warn("Unable to delete parent directory '" + parentDir.getPath() + "'.");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Store the session related to the current job.
     *
     * @throws IOException
     */
    public static void storeCurrent() throws IOException {
        StepExecutor stepExecutor = StepExecutor.getCurrent();
        // Does nothing, without error, if there is no current executor, session or job trace.
        if (stepExecutor != null) {
            Session session = stepExecutor.getSession();
            JobTrace jobTrace = stepExecutor.getJobTrace();
            if ((session != null) && (jobTrace != null)) {
                String idStr = String.valueOf(jobTrace.getId());

                // Creates the temp dir and the per-job dir first. Opening the file truncates any
                // session stored earlier for the same job.
                FileUtils.assertDirectory(TEMP_DIR);
                File parentDir = new File(TEMP_DIR, idStr);
                FileUtils.assertDirectory(parentDir);
                File serFile = new File(parentDir, SESSION_FILE_NAME);
                FileOutputStream fileOut = new FileOutputStream(serFile);
                try {
                    ObjectOutputStream out = new ObjectOutputStream(fileOut);
                    out.writeObject(session);
                    // Failures while opening, in writeObject, flush or close reach the caller.
                    out.flush();
                    out.close();
                }
                finally {
                    try {
                        fileOut.close();
                    }
                    catch (IOException ioe) { }
                }
            }
        }
    }
}
