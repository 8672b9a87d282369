/*
 * Holds the settings for running a shell script on a build host: interpreter, command line, output
 * file, daemon flag and an optional user with password. The XML marshallers and the step config
 * read and write these through the accessors. duplicate builds a field-by-field copy when a step
 * is duplicated.
 */
package com.torrotix.anthill3.domain.builder.shellscript;

import com.torrotix.anthill3.domain.builder.Builder;

/**
 * Shell script to execute on a build host
 */
public class ShellScriptBuilder extends Builder {

    private static final long serialVersionUID = -4533929593499368843L;

    private String interpreter;
    private String commandLine;
    private String outputFile;
    private boolean daemon;
    private String user;
    private String password;

    public ShellScriptBuilder() {
    }
    
    
    public String getInterpreter() {
        return this.interpreter;
    }
    
    public void setInterpreter(String interpreter) {
        this.interpreter = interpreter;
    }

    public String getCommandLine() {
        return commandLine;
    }

    /**
     * Of the setters here, only this one marks the builder dirty before storing the value.
     */
    public void setCommandLine(String commandLine) {
        this.setDirty();
        this.commandLine = commandLine;
    }

    public boolean isDaemon() {
        return this.daemon;
    }
    
    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }

    public String getOutputFile() {
        return this.outputFile;
    }
    
    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public String getUser() {
        return this.user;
    }
    
    public void setUser(String user) {
        this.user = user;
    }
    
    public String getPassword() {
        return this.password;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // The password is left out of the text form, while the other fields appear and a null
        // value prints as "null".
        StringBuilder s = new StringBuilder("ShellScriptBuilder [");
        s.append(toStringCommonAttributes());
        s.append(", commandline: ").append(String.valueOf(commandLine));
        s.append(", daemon: ").append(daemon);
        s.append(", outputFile: ").append(String.valueOf(outputFile));
        s.append(", user: ").append(user);
        s.append("]");
        return s.toString();
    }


    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.builder.Builder#duplicate()
     */
    public ShellScriptBuilder duplicate() {
        ShellScriptBuilder result = new ShellScriptBuilder();

        // Base-class attributes are copied first, then each own field. Copying the command line
        // through its setter also marks the new copy dirty, and String values are shared as they
        // are immutable.
        super.copyCommonAttributes(result);
        result.setInterpreter(getInterpreter());
        result.setCommandLine(getCommandLine());
        result.setDaemon(this.isDaemon());
        result.setOutputFile(this.getOutputFile());
        result.setUser(this.user);
        result.setPassword(this.password);
        return result;
    }
}
