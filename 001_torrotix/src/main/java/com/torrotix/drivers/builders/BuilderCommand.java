package com.torrotix.drivers.builders;

import com.torrotix.command.CommandException;
import com.torrotix.command.shell.ShellCommand;
import com.torrotix.command.var.VString;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * A command that runs a build tool. Besides its own settings it carries build properties, which
 * each tool receives in its own syntax.
 */
public abstract class BuilderCommand extends ShellCommand {

    private static final long serialVersionUID = 3209587729100376648L;

    private final Map<String, String> buildProperties = new LinkedHashMap<String, String>();

    public BuilderCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void addBuildProperty(String name, String value) {
        addBuildProperty(name, value, false);
    }

    /**
     * @param secure whether the value is masked in the command's output
     */
    public void addBuildProperty(String name, String value, boolean secure) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("The property name must be non-empty");
        }
        buildProperties.put(name, value == null ? "" : value);
        if (secure) {
            addSecureValue(value);
        }
    }

    public Map<String, String> getBuildProperties() {
        return Collections.unmodifiableMap(buildProperties);
    }

    /**
     * Adds each build property to the command line as prefix + name=value.
     */
    protected void addBuildPropertyArguments(CommandLine commandLine, String prefix) {
        for (Map.Entry<String, String> entry : buildProperties.entrySet()) {
            commandLine.addArgument(prefix + entry.getKey() + "=" + entry.getValue());
        }
    }

    /**
     * Adds each resolved, non-empty value to the command line as one argument.
     */
    protected void addArguments(CommandLine commandLine, VString[] values) {
        if (values != null) {
            for (VString value : values) {
                String resolved = resolve(value);
                if (resolved != null) {
                    commandLine.addArgument(resolved);
                }
            }
        }
    }

    /**
     * Splits the resolved value at white space (quotes keep text together) and adds each part.
     */
    protected void addSplitArguments(CommandLine commandLine, VString value) {
        for (String argument : splitArguments(resolve(value))) {
            commandLine.addArgument(argument);
        }
    }

    /**
     * @return the resolved value; null when the value is null, empty, or still names a variable
     * this place does not have
     */
    protected static String resolve(VString value) {
        String result = null;
        if (value != null && !value.isEmpty()) {
            result = value.getResolvedStr().trim();
            if (result.length() == 0 || result.indexOf("${") >= 0) {
                result = null;
            }
        }
        return result;
    }

    /**
     * @return home/bin/name when the home is given, else the name alone (found on the PATH)
     */
    protected static String getHomeExecutable(VString home, String name) {
        String homeStr = resolve(home);
        return homeStr == null ? name : new File(new File(homeStr, "bin"), name).getPath();
    }

    /**
     * @return the file a path names: as it is when absolute, else in the work directory
     */
    protected File getWorkDirFile(String path) {
        File file = new File(path);
        if (!file.isAbsolute() && getWorkDir() != null) {
            file = new File(getWorkDir().getPathFile(), path);
        }
        return file;
    }

    /**
     * Writes a build script given inline to the build file (or the default name when none is set)
     * in the work directory.
     * @return the path of the written file, as passed to the tool
     */
    protected String writeScriptContent(String scriptContent, VString buildFilePath,
            String defaultName) throws CommandException {
        String path = resolve(buildFilePath);
        if (path == null) {
            path = defaultName;
        }
        File file = getWorkDirFile(path);
        try {
            FileUtils.writeStringToFile(file, scriptContent, "UTF-8");
        }
        catch (IOException e) {
            throw new CommandException("Unable to write the build script " + file + ": "
                + e.getMessage(), e);
        }
        println("wrote build script " + file.getAbsolutePath());
        return path;
    }

    /**
     * @return true if this JVM runs on Windows
     */
    protected static boolean isWindows() {
        return File.separatorChar == '\\';
    }
}
