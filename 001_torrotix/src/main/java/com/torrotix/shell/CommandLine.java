package com.torrotix.shell;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An executable and its arguments, each argument passed to the process as it is (no shell
 * splitting or quoting).
 */
public class CommandLine implements Serializable {

    private static final long serialVersionUID = 7465012203982154718L;

    private final String executable;
    private final List<String> arguments = new ArrayList<String>();

    public CommandLine(String executable) {
        if (executable == null || executable.length() == 0) {
            throw new IllegalArgumentException("The executable must be non-empty");
        }
        this.executable = executable;
    }

    public String getExecutable() {
        return executable;
    }

    public void addArgument(String argument) {
        if (argument == null) {
            throw new IllegalArgumentException("An argument must be non-null");
        }
        arguments.add(argument);
    }

    /**
     * Adds an option followed by its value, as two arguments.
     */
    public void addArgument(String option, String value) {
        addArgument(option);
        addArgument(value);
    }

    public List<String> getArguments() {
        return Collections.unmodifiableList(arguments);
    }

    /**
     * @return the executable followed by the arguments
     */
    public String[] getCommandArray() {
        String[] result = new String[arguments.size() + 1];
        result[0] = executable;
        for (int i = 0; i < arguments.size(); i++) {
            result[i + 1] = arguments.get(i);
        }
        return result;
    }

    /**
     * @return the command line for display; arguments holding spaces are quoted
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (String part : getCommandArray()) {
            if (result.length() > 0) {
                result.append(' ');
            }
            if (part.length() == 0 || part.indexOf(' ') >= 0 || part.indexOf('\t') >= 0) {
                result.append('"').append(part).append('"');
            }
            else {
                result.append(part);
            }
        }
        return result.toString();
    }
}
