package com.torrotix.vcsdriver3.clearcase.ucm.dynamic;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCommand;

import java.util.Date;
import java.util.Set;

/**
 * Reads the versions that differ between each start baseline and the matching end baseline
 * (cleartool diffbl -versions), one change set per end baseline, writes them to the change log
 * file and returns the summary.
 */
public class ClearCaseGetBaselineChangelogCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    private String[] startBaselineInfo;
    private String[] endBaselineInfo;

    public ClearCaseGetBaselineChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        ChangeLog changeLog = new ChangeLog();
        if (endBaselineInfo != null) {
            for (int i = 0; i < endBaselineInfo.length; i++) {
                String start = startBaselineInfo != null && i < startBaselineInfo.length ? startBaselineInfo[i] : null;
                if (start == null || start.equals(endBaselineInfo[i])) {
                    continue;
                }
                CommandLine commandLine = newCleartoolCommandLine("diffbl");
                commandLine.addArgument("-versions");
                commandLine.addArgument(start);
                commandLine.addArgument(endBaselineInfo[i]);
                ChangeSet changeSet = new ChangeSet();
                changeSet.setId(endBaselineInfo[i]);
                changeSet.setDate(getEndDate() == null ? new Date() : getEndDate());
                changeSet.setModule(streamName);
                changeSet.setComment("Changes from " + start + " to " + endBaselineInfo[i]);
                for (String line : run(commandLine, getViewDir(), null, true).split("\r?\n")) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith(">>") || trimmed.startsWith("<<")) {
                        String version = trimmed.substring(2).trim();
                        int at = version.indexOf("@@");
                        changeSet.addChange(new Change(at > 0 ? version.substring(0, at) : version,
                            trimmed.startsWith(">>") ? "added" : "removed", at > 0 ? version.substring(at + 2) : null));
                    }
                }
                if (changeSet.getChangeArray().length > 0) {
                    addClearQuestIds(changeSet);
                    changeLog.addChangeSet(changeSet);
                }
            }
        }
        return writeChangeLog(changeLog);
    }

    public void setStartBaselineInfo(String[] startBaselineInfo) {
        this.startBaselineInfo = startBaselineInfo;
    }

    public void setEndBaselineInfo(String[] endBaselineInfo) {
        this.endBaselineInfo = endBaselineInfo;
    }
}
