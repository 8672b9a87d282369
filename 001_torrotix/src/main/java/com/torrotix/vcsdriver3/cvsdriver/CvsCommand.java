package com.torrotix.vcsdriver3.cvsdriver;

import com.torrotix.command.var.VString;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.VcsCommand;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Base of the CVS commands: the CVSROOT, the remote shell, the global options and the module every
 * cvs command line uses.
 */
public abstract class CvsCommand extends VcsCommand {
    private static final long serialVersionUID = 1L;

    private String cvsRoot;
    private VString cvsRsh;
    private String password;
    private VString commandOptions;
    private String module;
    private boolean localFolderOnly;

    protected CvsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getDefaultExecutable() {
        return "cvs";
    }

    /**
     * The remote shell, when set, is given to cvs as CVS_RSH.
     */
    @Override
    protected Map<String, String> getToolEnvironment() {
        Map<String, String> result = Collections.emptyMap();
        if (cvsRsh != null && !cvsRsh.isEmpty()) {
            result = Collections.singletonMap("CVS_RSH", cvsRsh.getResolvedStr());
        }
        return result;
    }

    /**
     * @return a cvs command line with the global options (-d root, the configured options) and the
     * subcommand
     */
    protected CommandLine newCvsCommandLine(String subcommand) {
        CommandLine result = newCommandLine();
        if (cvsRoot != null && cvsRoot.length() > 0) {
            result.addArgument("-d", cvsRoot);
        }
        if (commandOptions != null && !commandOptions.isEmpty()) {
            for (String option : commandOptions.getResolvedStr().trim().split("\\s+")) {
                if (option.length() > 0) {
                    result.addArgument(option);
                }
            }
        }
        result.addArgument(subcommand);
        return result;
    }

    /**
     * @return the date as cvs reads it (in UTC, with the zone)
     */
    protected static String toCvsDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public void setCvsRoot(String cvsRoot) {
        this.cvsRoot = cvsRoot;
    }

    public String getCvsRoot() {
        return cvsRoot;
    }

    public void setCvsRsh(VString cvsRsh) {
        this.cvsRsh = cvsRsh;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        addSecureValue(password);
    }

    public void setCommandOptions(VString commandOptions) {
        this.commandOptions = commandOptions;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public boolean isLocalFolderOnly() {
        return localFolderOnly;
    }

    public void setLocalFolderOnly(boolean localFolderOnly) {
        this.localFolderOnly = localFolderOnly;
    }
}
