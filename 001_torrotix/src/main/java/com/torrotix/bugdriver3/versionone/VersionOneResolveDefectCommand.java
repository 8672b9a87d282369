/*
 * Builds one update of a single defect from the values set before execute: its status and
 * resolution reason as relations, and its resolution text as a plain field, all posted to the
 * defect's data path. When closing is set, a second request inactivates the defect after the
 * update is posted.
 */
package com.torrotix.bugdriver3.versionone;

import com.torrotix.bugdriver3.SingleBugOperation;
import com.torrotix.command.CommandException;

import java.util.Set;

import org.jdom.Element;

/**
 * Sets the status, resolution reason and resolution of one defect, and closes it when asked.
 * Status and reason are given by oid or number (StoryStatus:..., StoryResolution:...).
 */
public class VersionOneResolveDefectCommand extends VersionOneCommand implements SingleBugOperation {

    private static final long serialVersionUID = 1L;

    private String storyStatus;
    private String resolutionDetails;
    private String resolutionReason;
    private boolean closing;

    public VersionOneResolveDefectCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setStoryStatus(String storyStatus) {
        this.storyStatus = storyStatus;
    }

    public void setResolutionDetails(String resolutionDetails) {
        this.resolutionDetails = resolutionDetails;
    }

    public void setResolutionReason(String resolutionReason) {
        this.resolutionReason = resolutionReason;
    }

    public void setClosing(boolean closing) {
        this.closing = closing;
    }

    @Override
    public Object execute() throws CommandException {
        String oid = oid(requireDefect(bugId));
        // The oid's colon becomes a path separator, so an oid such as Defect:1045 gives DATA +
        // "/Defect/1045".
        String path = DATA + "/" + oid.replace(':', '/');
        Element update = new Element("Asset");
        relate(update, "Status", "set", "StoryStatus", storyStatus);
        relate(update, "ResolutionReason", "set", "StoryResolution", resolutionReason);
        set(update, "Resolution", resolutionDetails);
        post(path, update);
        // Inactivation comes after the update so the new status and resolution are written first.
        if (closing) {
            request("POST", path + "?op=Inactivate", null, "");
        }
        return null;
    }
}
