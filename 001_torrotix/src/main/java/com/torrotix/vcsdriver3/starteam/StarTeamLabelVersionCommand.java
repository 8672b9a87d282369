package com.torrotix.vcsdriver3.starteam;

import com.torrotix.command.CommandException;

import java.util.Date;
import java.util.Set;

/**
 * Labels the folder's files as of the date (the newest revisions when no date is given).
 */
public class StarTeamLabelVersionCommand extends StarTeamCommand {
    private static final long serialVersionUID = 1L;

    private String label;
    private String message;
    private Date date;

    public StarTeamLabelVersionCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        label(label, message, date, getReplaceLabel());
        return null;
    }

    /**
     * @return the label whose revisions get the label, or null for those of the date
     */
    protected String getReplaceLabel() {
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
}
