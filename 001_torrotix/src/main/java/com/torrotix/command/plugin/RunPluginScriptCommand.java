/*
 * Prepares the plugin before the shell command runs it: execute sets up the plugin directory and
 * environment variables, then hands over to the shell command, while buildCommandLine supplies the
 * program and its arguments. Both call getPluginDirectory, which decides under a class-wide lock
 * whether the unpacked copy is current by comparing its hash file with the expected hash, and only
 * otherwise calls fetchPlugin to download and unzip into an emptied directory. The collection
 * setters copy what they are given, so later changes by the caller do not reach the command.
 */
package com.torrotix.command.plugin;

import com.torrotix.command.CommandException;
import com.torrotix.command.shell.ShellCommand;
import com.torrotix.command.var.VString;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Runs a command of a plugin where the command runs (an agent). The plugin is fetched from the
 * server (serverAddress/filetransfer/plugin?pluginId=ID&pluginVersion=N) and unpacked into
 * ${anthill3/var.dir}/plugins/ID_N, unless that directory already holds it with the same hash.
 * The command line is made of the command arguments and the environment of the environment
 * arguments, a FILE value relative to the plugin's directory being taken there; PLUGIN_HOME names
 * that directory.
 */
public class RunPluginScriptCommand extends ShellCommand {

    private static final long serialVersionUID = 1209487416612290875L;

    /**
     * Written only after a fetch succeeds, so a plugin directory without this file is fetched
     * again.
     */
    static final String HASH_FILE = ".plugin-hash";

    private String serverAddress = null;
    private String pluginId = null;
    /**
     * Part of the directory name: id abc with version 3 is unpacked into plugins/abc_3.
     */
    private long pluginVersion = 0;
    /**
     * When null, any unpacked copy with a hash file counts as current, and an empty hash is
     * written after a fetch.
     */
    private String pluginHash = null;
    private List<PluginArgument> commandArgs = new ArrayList<PluginArgument>();
    private Map<String, PluginArgument> envArgs = new HashMap<String, PluginArgument>();

    public RunPluginScriptCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // Resolving the directory first fetches the plugin if needed, before any environment value
        // pointing into it is built.
        File pluginDir = getPluginDirectory();
        addEnvironmentVariable("PLUGIN_HOME", pluginDir.getAbsolutePath());
        for (Map.Entry<String, PluginArgument> entry : envArgs.entrySet()) {
            addEnvironmentVariable(entry.getKey(), toString(entry.getValue(), pluginDir));
        }
        return super.execute();
    }

    @Override
    protected CommandLine buildCommandLine() throws CommandException {
        // The first argument is the program and the rest its arguments, so at least one is
        // required.
        if (commandArgs == null || commandArgs.isEmpty()) {
            throw new CommandException("The plugin command has no arguments");
        }
        // Called again here; once the plugin is current, the hash check passes and nothing is
        // fetched.
        File pluginDir = getPluginDirectory();
        CommandLine result = new CommandLine(toString(commandArgs.get(0), pluginDir));
        for (PluginArgument arg : commandArgs.subList(1, commandArgs.size())) {
            result.addArgument(toString(arg, pluginDir));
        }
        return result;
    }

    /**
     * @return the argument's value with its variables resolved; a relative FILE in the plugin
     * directory
     */
    private static String toString(PluginArgument arg, File pluginDir) {
        String value = VString.resolve(arg.getValue());
        if (value == null) {
            value = "";
        }
        // With plugin directory /v/plugins/p_2, FILE lib/a.jar becomes /v/plugins/p_2/lib/a.jar;
        // an absolute or empty value is left as is.
        if (arg.getType() == PluginArgumentType.FILE && value.length() > 0
                && !new File(value).isAbsolute()) {
            value = new File(pluginDir, value).getAbsolutePath();
        }
        return value;
    }

    /**
     * @return the directory the plugin is unpacked in, fetching it first when needed
     */
    File getPluginDirectory() throws CommandException {
        if (pluginId == null) {
            throw new CommandException("No plugin id");
        }
        String varDir = VString.resolve("${anthill3/var.dir}");
        // If the var.dir variable cannot be resolved its text still holds ${, so the system
        // temporary directory is used as the base instead.
        File base = varDir.indexOf("${") >= 0
            ? new File(System.getProperty("java.io.tmpdir"), "plugins") : new File(varDir, "plugins");
        File dir = new File(base, pluginId + "_" + pluginVersion);
        File hashFile = new File(dir, HASH_FILE);
        try {
            // The lock is on the class, so commands in the same JVM never check and refill the
            // same directory at once.
            synchronized (RunPluginScriptCommand.class) {
                // Current means the directory and hash file exist and, when a hash is expected,
                // the file's trimmed text equals it; anything else triggers a fetch.
                boolean current = dir.isDirectory() && hashFile.isFile()
                    && (pluginHash == null
                        || pluginHash.equals(FileUtils.readFileToString(hashFile, "UTF-8").trim()));
                if (!current) {
                    fetchPlugin(dir);
                    // Written last, so a failed fetch leaves no hash file and the next run fetches
                    // again.
                    FileUtils.writeStringToFile(hashFile, pluginHash == null ? "" : pluginHash, "UTF-8");
                }
            }
        }
        catch (IOException e) {
            // Failures reading the hash, fetching or writing are all reported with the plugin id
            // and version.
            throw new CommandException("Unable to get plugin " + pluginId + " version "
                + pluginVersion + ": " + e.getMessage(), e);
        }
        return dir;
    }

    private void fetchPlugin(File dir) throws IOException, CommandException {
        if (serverAddress == null) {
            throw new CommandException("No server address to fetch plugin " + pluginId + " from");
        }
        // A slash is added only when missing, so the address is followed by exactly one slash
        // before filetransfer.
        String base = serverAddress.endsWith("/") ? serverAddress : serverAddress + "/";
        // The id is URL-encoded because it is free text; the version is a number.
        URL url = new URL(base + "filetransfer/plugin?pluginId=" + URLEncoder.encode(pluginId, "UTF-8")
            + "&pluginVersion=" + pluginVersion);
        println("Fetching plugin " + pluginId + " version " + pluginVersion);

        // An old or half-unpacked copy is removed first, so no stale files survive next to the new
        // ones.
        if (dir.exists()) {
            FileUtils.deleteDirectory(dir);
        }
        FileUtils.forceMkdir(dir);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The token header is sent only when both its name and value are set.
        if (getAuthTokenHeaderName() != null && getAuthToken() != null) {
            connection.setRequestProperty(getAuthTokenHeaderName(), getAuthToken());
        }
        try {
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 fails the fetch before anything is unpacked.
            if (status < 200 || status >= 300) {
                throw new IOException("Server answered " + status + " for " + url);
            }
            unzip(connection.getInputStream(), dir);
        }
        finally {
            // Released even when the status check or the unzip fails.
            connection.disconnect();
        }
    }

    /**
     * Unpacks a zip stream into the directory; entries that would land outside it are refused.
     */
    static void unzip(InputStream in, File dir) throws IOException {
        // The trailing separator makes the prefix test exact, so a sibling such as plugins/p_2x
        // does not pass as inside plugins/p_2.
        String dirPath = dir.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(in);
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                // Canonical paths resolve .. and links, so an entry such as ../x is refused before
                // anything is written for it.
                if (!(target.getCanonicalPath() + File.separator).startsWith(dirPath)) {
                    throw new IOException("Plugin entry outside the plugin directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(target);
                }
                else {
                    // Parent directories are created for files whose directory entry comes later
                    // or not at all.
                    FileUtils.forceMkdir(target.getParentFile());
                    OutputStream out = new FileOutputStream(target);
                    try {
                        // The zip stream yields only the current entry's data, so the copy stops
                        // at that entry's end.
                        IOUtils.copy(zip, out);
                    }
                    finally {
                        out.close();
                    }
                }
            }
        }
        finally {
            // Closing the zip stream also closes the connection's stream it wraps.
            zip.close();
        }
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public void setPluginVersion(long pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    public void setPluginHash(String pluginHash) {
        this.pluginHash = pluginHash;
    }

    public void setCommandArgs(List<PluginArgument> commandArgs) {
        // Copied so that later changes to the caller's list do not affect the command.
        this.commandArgs = new ArrayList<PluginArgument>(commandArgs);
    }

    public void setEnvArgs(Map<String, PluginArgument> envArgs) {
        this.envArgs = new HashMap<String, PluginArgument>(envArgs);
    }
}
