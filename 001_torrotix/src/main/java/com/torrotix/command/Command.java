package com.torrotix.command;

import com.torrotix.command.path.Path;
import com.torrotix.commons.util.http.HttpClientFactory;

import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A unit of work that a step sends to be executed, on an agent (serialized and sent there) or
 * inside the server. execute() does the work and writes what it has to say to the standard out
 * stream given by the executor. Values in the secure set are masked wherever the command prints.
 */
public abstract class Command implements Serializable {

    private static final long serialVersionUID = -6187349120945210937L;

    /** What a secure value is replaced by in any output. */
    protected static final String MASK = "*****";

    private final Set<String> secureValues = new HashSet<String>();

    private Path workDir = null;
    private String postProcessScript = null;
    private String postProcessLanguage = null;
    private String authToken = null;
    private String authTokenHeaderName = null;
    private URL logSubmissionUrl = null;
    private int exitCode = 0;

    private transient PrintStream standardOut = null;
    private transient PrintStream standardErr = null;
    private transient volatile boolean aborted = false;

    /**
     * @param secureValues values that must never appear in the command's output; may be null
     */
    public Command(Set<String> secureValues) {
        if (secureValues != null) {
            for (String value : secureValues) {
                addSecureValue(value);
            }
        }
    }

    /**
     * Does the work of the command.
     * @return the result of the command, sent back to the caller
     * @throws CommandException if the work fails
     */
    public abstract Object execute() throws CommandException;

    /**
     * Asks a running command to stop. Commands that block override this to wake up.
     */
    public void abort() throws CommandException {
        aborted = true;
    }

    public boolean isAborted() {
        return aborted;
    }

    //------------------------------------------------------------------------------------------
    // output
    //------------------------------------------------------------------------------------------

    public PrintStream getStandardOut() {
        return standardOut != null ? standardOut : System.out;
    }

    public void setStandardOut(PrintStream standardOut) {
        this.standardOut = standardOut;
    }

    public PrintStream getStandardErr() {
        return standardErr != null ? standardErr : System.err;
    }

    public void setStandardErr(PrintStream standardErr) {
        this.standardErr = standardErr;
    }

    /**
     * Prints a line to the standard out stream, with every secure value masked.
     */
    public void println(String text) {
        PrintStream out = getStandardOut();
        out.println(mask(text));
        out.flush();
    }

    public void println() {
        getStandardOut().println();
        getStandardOut().flush();
    }

    /**
     * @return the text with every secure value replaced by the mask
     */
    protected String mask(String text) {
        String result = text;
        if (result != null) {
            for (String value : secureValues) {
                result = result.replace(value, MASK);
            }
        }
        return result;
    }

    /**
     * Adds a value to be masked in the output. Null and empty values are ignored.
     */
    protected void addSecureValue(String value) {
        if (value != null && value.length() > 0) {
            secureValues.add(value);
        }
    }

    public Set<String> getSecureValues() {
        return Collections.unmodifiableSet(secureValues);
    }

    /**
     * @return the factory of the HTTP clients the command talks to the server with
     */
    protected HttpClientFactory getHttpClientFactory() {
        return new HttpClientFactory();
    }

    //------------------------------------------------------------------------------------------
    // properties
    //------------------------------------------------------------------------------------------

    /**
     * @return the directory the command works in, or null for the current directory of the place
     * it runs
     */
    public Path getWorkDir() {
        return workDir;
    }

    public void setWorkDir(Path workDir) {
        this.workDir = workDir;
    }

    /**
     * @return the exit code of the last process the command ran; 0 when it ran none
     */
    public int getExitCode() {
        return exitCode;
    }

    protected void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    public String getPostProcessScript() {
        return postProcessScript;
    }

    public void setPostProcessScript(String postProcessScript) {
        this.postProcessScript = postProcessScript;
    }

    public String getPostProcessLanguage() {
        return postProcessLanguage;
    }

    public void setPostProcessLanguage(String postProcessLanguage) {
        this.postProcessLanguage = postProcessLanguage;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthTokenHeaderName() {
        return authTokenHeaderName;
    }

    public void setAuthTokenHeaderName(String authTokenHeaderName) {
        this.authTokenHeaderName = authTokenHeaderName;
    }

    /**
     * @return where the place running the command uploads its log, or null
     */
    public URL getLogSubmissionUrl() {
        return logSubmissionUrl;
    }

    public void setLogSubmissionUrl(URL logSubmissionUrl) {
        this.logSubmissionUrl = logSubmissionUrl;
    }
}
