package com.torrotix.shell;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs a command line as a process. execute() starts it; the caller then reads its output through
 * getInputStream and getErrorStream (or has them merged) and calls waitForCompletion for the exit
 * code.
 */
public class Shell {

    private final CommandLine commandLine;
    private File directory = null;
    private final Map<String, String> environment = new LinkedHashMap<String, String>();
    private boolean mergeErrorStream = false;
    private Process process = null;

    public Shell(CommandLine commandLine) {
        if (commandLine == null) {
            throw new IllegalArgumentException("The command line must be non-null");
        }
        this.commandLine = commandLine;
    }

    public CommandLine getCommandLine() {
        return commandLine;
    }

    /**
     * @param directory the working directory of the process, or null for this JVM's
     */
    public void setDirectory(File directory) {
        this.directory = directory;
    }

    /**
     * Sets a variable in the process environment, on top of this JVM's environment. A null value
     * removes the variable.
     */
    public void setEnvironmentVariable(String name, String value) {
        environment.put(name, value);
    }

    /**
     * @param merge whether the error output is merged into getInputStream
     */
    public void setMergeErrorStream(boolean merge) {
        this.mergeErrorStream = merge;
    }

    /**
     * Starts the process. Its standard input stays open until the caller closes
     * getProcessInput().
     * @throws ShellException if it cannot be started
     */
    public synchronized void execute() throws ShellException {
        if (process != null) {
            throw new IllegalStateException("The process was already started");
        }
        ProcessBuilder builder = new ProcessBuilder(commandLine.getCommandArray());
        builder.directory(directory);
        builder.redirectErrorStream(mergeErrorStream);
        Map<String, String> env = builder.environment();
        for (Map.Entry<String, String> entry : environment.entrySet()) {
            if (entry.getValue() == null) {
                env.remove(entry.getKey());
            }
            else {
                env.put(entry.getKey(), entry.getValue());
            }
        }
        try {
            process = builder.start();
        }
        catch (IOException e) {
            throw new ShellException("Unable to run " + commandLine.getExecutable() + ": "
                + e.getMessage(), e);
        }
    }

    /**
     * @return the standard input of the started process; close it when done writing
     */
    public OutputStream getProcessInput() {
        return getProcess().getOutputStream();
    }

    /**
     * @return the standard output of the started process
     */
    public InputStream getInputStream() {
        return getProcess().getInputStream();
    }

    /**
     * @return the error output of the started process
     */
    public InputStream getErrorStream() {
        return getProcess().getErrorStream();
    }

    /**
     * Waits for the process to end.
     * @return its exit code
     */
    public int waitForCompletion() throws InterruptedException {
        return getProcess().waitFor();
    }

    /**
     * Kills the process if it is still running.
     */
    public synchronized void destroy() {
        if (process != null) {
            process.destroy();
        }
    }

    private synchronized Process getProcess() {
        if (process == null) {
            throw new IllegalStateException("The process has not been started");
        }
        return process;
    }
}
