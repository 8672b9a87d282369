/*
 * Builds a ccm start command line from optional settings, adding each one only when it is set,
 * runs it, and returns the last line of the trimmed output as the session address. It fails when
 * that line is empty. The password goes to addSecureValue when it is set, and the VString settings
 * go through the inherited addOption.
 */
package com.torrotix.vcsdriver3.synergy;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Starts a Synergy session on the engine host and database.
 *
 * The result is the session token (CCM_ADDR) the later commands use.
 */
public class SynergyStartSessionCommand extends SynergyCommand {
    private static final long serialVersionUID = 1L;

    private VString engineHost;
    private VString username;
    /**
     * A plain String, unlike the other settings, so it is added as given with no resolving. Only
     * null is skipped, so an empty password still adds -pw.
     */
    private String password;
    private VString databasePath;
    private VString role;
    private VString homeDir;
    private VString databaseInfoDir;
    private boolean useRemoteClient;

    public SynergyStartSessionCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newCcmCommandLine("start");
        commandLine.addArgument("-nogui");
        commandLine.addArgument("-m");
        commandLine.addArgument("-q");
        addOption(commandLine, "-h", engineHost);
        addOption(commandLine, "-n", username);
        if (password != null) {
            commandLine.addArgument("-pw", password);
        }
        addOption(commandLine, "-d", databasePath);
        addOption(commandLine, "-r", role);
        addOption(commandLine, "-home", homeDir);
        addOption(commandLine, "-u", databaseInfoDir);
        if (useRemoteClient) {
            commandLine.addArgument("-rc");
        }
        String output = run(commandLine).trim();
        // Output is trimmed before the split, so the last line has text unless all the output was
        // blank; for example output "Starting\nabc\n" trims to two lines and yields abc.
        String[] lines = output.split("\r?\n");
        String result = lines[lines.length - 1].trim();
        // This is reached only when the whole output is blank, because splitting an empty string
        // gives one empty line.
        if (result.length() == 0) {
            throw new CommandException("ccm start returned no session address");
        }
        println("Started session " + result);
        return result;
    }

    public void setEngineHost(VString engineHost) {
        this.engineHost = engineHost;
    }

    public void setUsername(VString username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
        addSecureValue(password);
    }

    public void setDatabasePath(VString databasePath) {
        this.databasePath = databasePath;
    }

    public void setRole(VString role) {
        this.role = role;
    }

    public void setHomeDir(VString homeDir) {
        this.homeDir = homeDir;
    }

    public void setDatabaseInfoDir(VString databaseInfoDir) {
        this.databaseInfoDir = databaseInfoDir;
    }

    public void setUseRemoteClient(boolean useRemoteClient) {
        this.useRemoteClient = useRemoteClient;
    }
}
