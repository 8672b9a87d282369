package com.torrotix.vcsdriver3.starteam;

import com.torrotix.command.CommandException;

import java.util.Date;
import java.util.Set;

/**
 * Labels the folder's files in the repository: the revisions carrying replaceLabel when given, else
 * those of the date, else the newest.
 */
public class StarTeamRemoteLabelCommand extends StarTeamCommand {
    private static final long serialVersionUID = 1L;

    private String label;
    private String message;
    private Date date;
    private String replaceLabel;

    public StarTeamRemoteLabelCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        label(label, message, date, replaceLabel);
        return null;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setReplaceLabel(String replaceLabel) {
        this.replaceLabel = replaceLabel;
    }
}
