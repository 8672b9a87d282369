package com.torrotix.vcsdriver3.cvsdriver;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Date;
import java.util.Set;

/**
 * Checks the module out into the work directory (into the workspace directory below it when
 * one is given), at the label, else at the date on the branch; a directory that already holds a
 * checkout is updated to the same instead.
 */
public class CvsCheckoutCommand extends CvsCommand {
    private static final long serialVersionUID = 1L;

    private String branch;
    private String label;
    private Date date;
    private boolean inliningPassword;
    private boolean pruneEmptyDirectories;
    private File workspace;

    public CvsCheckoutCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        if (getModule() == null || getModule().length() == 0) {
            throw new CommandException("No module to check out");
        }
        File dir = getWorkDirFile() == null ? new File(".") : getWorkDirFile();
        String target = workspace != null ? workspace.getPath() : getModule();
        File targetDir = new File(target);
        if (!targetDir.isAbsolute()) {
            targetDir = new File(dir, target);
        }

        if (!inliningPassword && getCvsRoot() != null && getCvsRoot().startsWith(":pserver")) {
            println("Using the login stored for " + getCvsRoot());
        }

        CommandLine commandLine;
        File runDir;
        if (new File(targetDir, "CVS").isDirectory()) {
            commandLine = newCvsCommandLine("update");
            commandLine.addArgument("-d");
            commandLine.addArgument("-C");
            runDir = targetDir;
        }
        else {
            commandLine = newCvsCommandLine("checkout");
            runDir = dir;
        }
        if (pruneEmptyDirectories) {
            commandLine.addArgument("-P");
        }
        if (isLocalFolderOnly()) {
            commandLine.addArgument("-l");
        }
        String revision = label != null && label.length() > 0 ? label : branch;
        if (revision != null && revision.length() > 0) {
            commandLine.addArgument("-r", revision);
        }
        else if (runDir == targetDir) {
            // back to the trunk from whatever sticky tag the checkout had
            commandLine.addArgument("-A");
        }
        if (date != null && (label == null || label.length() == 0)) {
            commandLine.addArgument("-D", toCvsDate(date));
        }
        if (runDir == dir) {
            if (workspace != null) {
                commandLine.addArgument("-d", workspace.getPath());
            }
            commandLine.addArgument(getModule());
        }
        println(run(commandLine, runDir, null, true));
        return null;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Whether the password is part of the CVSROOT; then no stored login is needed.
     */
    public void setInliningPassword(boolean inliningPassword) {
        this.inliningPassword = inliningPassword;
    }

    public void setPruneEmptyDirectories(boolean pruneEmptyDirectories) {
        this.pruneEmptyDirectories = pruneEmptyDirectories;
    }

    public void setWorkspace(File workspace) {
        this.workspace = workspace;
    }
}
