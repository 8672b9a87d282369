package com.torrotix.vcsdriver3.subversion;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Date;
import java.util.Set;

/**
 * Checks out (or exports) the module into the work directory: the label below the tags URL when a
 * label is set (the label itself, as a whole tag URL, when no tags URL is set), else the module
 * URL at the given revision, else at the given date, else at HEAD. A directory
 * that already holds a working copy is switched and updated instead of checked out again.
 */
public class SvnPopulateWorkspaceCommand extends SvnCommand {
    private static final long serialVersionUID = 1L;

    private String label;
    private String revision;
    private Date date;
    private File workspace;
    private boolean useExport;
    private String checkoutArgs;

    public SvnPopulateWorkspaceCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        String source = label != null && label.length() > 0
            ? (getTagsUrl() != null ? join(getTagsUrl(), label) : label) : getUrl();
        if (source == null) {
            throw new CommandException("No repository URL to check out");
        }
        String rev = null;
        if (label == null || label.length() == 0) {
            if (revision != null && revision.length() > 0) {
                rev = revision;
            }
            else if (date != null) {
                rev = toRevision(date);
            }
        }

        File target = getWorkDirFile();
        if (workspace != null) {
            target = target == null || workspace.isAbsolute() ? workspace : new File(target, workspace.getPath());
        }
        if (target == null) {
            target = new File(".");
        }

        CommandLine commandLine;
        if (useExport) {
            commandLine = newSvnCommandLine("export");
            commandLine.addArgument("--force");
        }
        else if (new File(target, ".svn").isDirectory()) {
            commandLine = newSvnCommandLine("switch");
            commandLine.addArgument("--ignore-ancestry");
        }
        else {
            commandLine = newSvnCommandLine("checkout");
        }
        if (rev != null) {
            commandLine.addArgument("-r", rev);
        }
        if (checkoutArgs != null) {
            for (String arg : checkoutArgs.trim().split("\\s+")) {
                if (arg.length() > 0) {
                    commandLine.addArgument(arg);
                }
            }
        }
        commandLine.addArgument(source);
        commandLine.addArgument(target.getAbsolutePath());

        File parent = target.getAbsoluteFile().getParentFile();
        println(run(commandLine, parent, null, true));
        return null;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setWorkspace(File workspace) {
        this.workspace = workspace;
    }

    public void setUseExport(boolean useExport) {
        this.useExport = useExport;
    }

    public void setCheckoutArgs(String checkoutArgs) {
        this.checkoutArgs = checkoutArgs;
    }
}
