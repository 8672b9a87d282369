package com.torrotix.vcsdriver3.subversion;

import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;

import java.util.Set;

/**
 * Reads the svn log of the module over the date range, with the changed paths, writes it to the
 * change log file and returns its summary. Each change set's module is the module URL (relative
 * to the repository root where the step knows it).
 */
public class SvnGetChangelogCommand extends SvnLogCommand {
    private static final long serialVersionUID = 1L;

    private String moduleUrl;

    public SvnGetChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        ChangeLog changeLog = readLog(true);
        for (ChangeSet changeSet : changeLog.getChangeSetList()) {
            changeSet.setModule(moduleUrl);
        }
        return writeChangeLog(changeLog);
    }

    public void setModuleUrl(String moduleUrl) {
        this.moduleUrl = moduleUrl;
    }
}
