package com.torrotix.vcsdriver3.starteam;

import java.util.Set;

/**
 * Labels the folder's files in the repository: the revisions carrying replaceLabel when given, else
 * those of the date, else the newest.
 */
public class StarTeamRemoteLabelCommand extends StarTeamLabelVersionCommand {
    private static final long serialVersionUID = 1L;

    private String replaceLabel;

    public StarTeamRemoteLabelCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getReplaceLabel() {
        return replaceLabel;
    }

    public void setReplaceLabel(String replaceLabel) {
        this.replaceLabel = replaceLabel;
    }
}
