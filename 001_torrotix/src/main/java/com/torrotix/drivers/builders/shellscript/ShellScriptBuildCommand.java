/*
 * execute exports the build properties as environment variables, then calls buildCommandLine. As a
 * side effect, that call writes the script to a temporary file and records it in scriptFile. The
 * command is then either run to completion or started as a daemon. The scriptFile field links the
 * build to the cleanup: after a run in the foreground the file is deleted, whether the run returns
 * or throws, while a daemon keeps its file. With both a user and a password set, the password is
 * passed on as input for sudo -S.
 */
package com.torrotix.drivers.builders.shellscript;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.drivers.builders.BuilderCommand;
import com.torrotix.shell.CommandLine;
import com.torrotix.shell.Shell;
import com.torrotix.shell.ShellException;
import com.torrotix.shell.StreamPump;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.log4j.Logger;

/**
 * Runs a script given as text. The script is written to a file in the work directory and run by
 * the interpreter (split at white space, the script file added last); without an interpreter it
 * runs as a batch file on Windows, and elsewhere directly when it starts with #! or else with
 * /bin/sh. Build properties become environment variables. A daemon script is started and left
 * running, its output going to the output file (or nowhere). With a user, the script runs as that
 * user through sudo (not on Windows).
 */
public class ShellScriptBuildCommand extends BuilderCommand {

    private static final long serialVersionUID = -2145093369278706155L;

    private static final Logger log = Logger.getLogger(ShellScriptBuildCommand.class);

    private VString interpreter = null;
    private VString commandLine = null;
    private boolean daemon = false;
    private VString outputFile = null;
    private VString user = null;
    private VString password = null;

    /**
     * Set by buildCommandLine and read by execute's cleanup in the same run. Being transient, it
     * is not kept when the command is serialized.
     */
    private transient File scriptFile = null;

    public ShellScriptBuildCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // Properties reach the script as environment variables, not arguments, e.g. property
        // VERSION=1.2 is $VERSION under sh.
        for (Map.Entry<String, String> entry : getBuildProperties().entrySet()) {
            addEnvironmentVariable(entry.getKey(), entry.getValue());
        }
        try {
            CommandLine cmdLine = buildCommandLine();
            if (daemon) {
                startDaemon(cmdLine);
                // A daemon reports 0 as soon as it is started; its real exit status is never
                // waited for.
                return Integer.valueOf(0);
            }
            return Integer.valueOf(runCommandLine(cmdLine, getStandardOut(), getSudoInput()));
        }
        finally {
            // A daemon's file is kept because the started process still runs from it. A failed
            // delete is only logged, so it cannot replace the run's result or exception.
            if (!daemon && scriptFile != null && !scriptFile.delete()) {
                log.warn("Unable to delete " + scriptFile);
            }
        }
    }

    /**
     * Writes the script file and builds the command line that runs it.
     */
    @Override
    protected CommandLine buildCommandLine() throws CommandException {
        // The script text is resolved but not passed through resolve, so it is not trimmed and a
        // remaining ${ does not drop it. Only a null or blank script is refused.
        String script = commandLine == null ? null : commandLine.getResolvedStr();
        if (script == null || script.trim().length() == 0) {
            throw new CommandException("No script to run");
        }
        // With no work directory the script goes into the JVM's current directory, which is
        // created when missing.
        File dir = getWorkDir() == null ? new File(".") : getWorkDir().getPathFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new CommandException("Unable to create working directory " + dir);
        }

        String interpreterStr = resolve(interpreter);
        // direct means the file runs itself by its #! line. That happens only with no interpreter
        // set and not on Windows.
        boolean direct = interpreterStr == null && !isWindows() && script.startsWith("#!");
        try {
            // The .bat suffix is used only on Windows without an interpreter, so that cmd.exe runs
            // it as a batch file; .sh is used otherwise. createTempFile adds a unique middle part,
            // so several scripts in one directory do not clash.
            scriptFile = File.createTempFile("ah3-script", isWindows() && interpreterStr == null
                ? ".bat" : ".sh", dir);
            if (isWindows()) {
                // LF and CRLF both become CRLF; an existing CRLF is matched whole, so it is not
                // doubled.
                script = script.replaceAll("\r?\n", "\r\n");
            }
            // A null encoding writes in the platform's default charset.
            FileUtils.writeStringToFile(scriptFile, script, (String) null);
            // The direct case needs the executable bit, because the file is run itself rather than
            // handed to an interpreter.
            if (direct && !scriptFile.setExecutable(true)) {
                throw new CommandException("Unable to make " + scriptFile + " executable");
            }
        }
        catch (IOException e) {
            throw new CommandException("Unable to write the script file: " + e.getMessage(), e);
        }

        List<String> parts;
        if (interpreterStr != null) {
            // The interpreter is split at white space, e.g. "python -u" gives python, -u, then the
            // script path.
            parts = splitArguments(interpreterStr);
        }
        else if (isWindows()) {
            parts = splitArguments("cmd.exe /c");
        }
        else if (direct) {
            parts = new java.util.ArrayList<String>();
        }
        else {
            parts = splitArguments("/bin/sh");
        }
        // The script path is always the last part, e.g. /bin/sh followed by the absolute path of
        // the temporary file.
        parts.add(scriptFile.getAbsolutePath());

        String userStr = resolve(user);
        if (userStr != null) {
            if (isWindows()) {
                throw new CommandException("Running a script as another user is not supported on Windows");
            }
            // Inserting at index 0 in reverse order gives sudo -S|-n -u USER -- COMMAND. -S makes
            // sudo read the password from standard input, and -n makes it fail instead of
            // prompting when no password is set. The -- keeps the script's command from being read
            // as sudo options.
            parts.add(0, "--");
            parts.add(0, userStr);
            parts.add(0, "-u");
            parts.add(0, resolve(password) == null ? "-n" : "-S");
            parts.add(0, "sudo");
        }

        // The first part is the executable and the rest are its arguments. parts is never empty
        // here, since the script path was added above.
        CommandLine result = new CommandLine(parts.get(0));
        for (String part : parts.subList(1, parts.size())) {
            result.addArgument(part);
        }
        return result;
    }

    /**
     * Starts the script and returns without waiting; its output goes to the output file.
     */
    private void startDaemon(CommandLine cmdLine) throws CommandException {
        Shell shell = newShell(cmdLine);
        println("starting in the background: " + cmdLine);
        try {
            String outputStr = resolve(outputFile);
            final OutputStream out;
            if (outputStr != null) {
                File file = getWorkDirFile(outputStr);
                println("output goes to " + file.getAbsolutePath());
                // The file is opened before the process starts, and truncated if it exists; a
                // relative name is taken in the work directory.
                out = new FileOutputStream(file);
            }
            else {
                // With no output file the output is still read, just discarded.
                out = NullOutputStream.NULL_OUTPUT_STREAM;
            }
            shell.execute();
            // The process input gets the sudo password, if any, and is then closed, so a script
            // that reads standard input sees its end instead of waiting.
            OutputStream in = shell.getProcessInput();
            String input = getSudoInput();
            if (input != null) {
                in.write(input.getBytes());
            }
            in.close();
            final StreamPump pump = new StreamPump(shell.getInputStream(), out);
            // The pump copies the output in the background, and this method returns without
            // waiting for it.
            pump.pumpAsynchronously();
            // This thread waits for the pump to finish and then closes the output file, so the
            // file is released once the process's output ends. As a daemon thread it does not keep
            // the JVM alive.
            Thread closer = new Thread(new Runnable() {
                public void run() {
                    try {
                        pump.waitForCompletion();
                    }
                    catch (Exception e) {
                        log.debug("Daemon output ended: " + e.getMessage(), e);
                    }
                    finally {
                        try {
                            out.close();
                        }
                        catch (IOException e) {
                            log.debug(e.getMessage(), e);
                        }
                    }
                }
            }, "ShellScriptDaemonOutput");
            closer.setDaemon(true);
            closer.start();
        }
        catch (ShellException e) {
            throw new CommandException(e.getMessage(), e);
        }
        catch (IOException e) {
            throw new CommandException(e.getMessage(), e);
        }
    }

    /**
     * @return the password sudo reads from standard input, or null when there is none to give
     */
    private String getSudoInput() {
        String passwordStr = resolve(password);
        // The password is given only when a user is also set. The newline ends the line sudo
        // reads, e.g. password pw gives "pw\n".
        return resolve(user) != null && passwordStr != null ? passwordStr + "\n" : null;
    }

    public VString getInterpreter() {
        return interpreter;
    }

    public void setInterpreter(VString interpreter) {
        this.interpreter = interpreter;
    }

    public VString getCommandLine() {
        return commandLine;
    }

    /**
     * @param commandLine the text of the script
     */
    public void setCommandLine(VString commandLine) {
        this.commandLine = commandLine;
    }

    public boolean isDaemon() {
        return daemon;
    }

    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }

    public VString getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(VString outputFile) {
        this.outputFile = outputFile;
    }

    public VString getUser() {
        return user;
    }

    public void setUser(VString user) {
        this.user = user;
    }

    public void setPassword(VString password) {
        this.password = password;
        if (password != null) {
            // The raw, unresolved text is registered through addSecureValue, as secure build
            // properties are, so it is masked in the command's output.
            addSecureValue(password.getRawStr());
        }
    }
}
