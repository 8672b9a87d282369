package com.torrotix.commons.util.processes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;

/**
 * Reads the output of child processes (in the platform charset).
 */
public class Processes {

    public Processes() {
    }

    /**
     * Reads the process's standard output to its end (usually the process's end).
     */
    public String getOutputString(Process process)
    throws IOException {
        return read(process.getInputStream());
    }

    /**
     * Reads the process's error output on a new daemon thread, so it cannot block the process
     * while its standard output is being read.
     */
    public Future<String> getErrorStringFuture(final Process process) {
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
            public String call()
            throws IOException {
                return read(process.getErrorStream());
            }
        });
        Thread thread = new Thread(task, "process-stderr-reader");
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    private static String read(InputStream in)
    throws IOException {
        try {
            return IOUtils.toString(in, Charset.defaultCharset());
        }
        finally {
            in.close();
        }
    }
}
