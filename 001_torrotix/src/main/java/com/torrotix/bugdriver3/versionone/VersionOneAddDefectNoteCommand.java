/*
 * Creates a Note asset tied to one defect. requireDefect looks the defect up by number or by
 * numeric id, and its oid becomes the Asset relation of the posted note.
 */
package com.torrotix.bugdriver3.versionone;

import com.torrotix.bugdriver3.AddCommentsCommand;
import com.torrotix.command.CommandException;

import java.util.Set;

import org.jdom.Element;

/**
 * Adds a note with a title to one defect.
 */
public class VersionOneAddDefectNoteCommand extends VersionOneCommand implements AddCommentsCommand {

    private static final long serialVersionUID = 1L;

    private String title;

    public VersionOneAddDefectNoteCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Object execute() throws CommandException {
        Element defect = requireDefect(bugId);
        // An unset title falls back to the name Comment, and a null commentBody leaves Content
        // out.
        Element note = new Element("Asset");
        set(note, "Name", title == null ? "Comment" : title);
        set(note, "Content", commentBody);
        // The oid already contains a colon, as in Defect:1042, so relate uses it as given instead
        // of adding the Defect prefix.
        relate(note, "Asset", "set", "Defect", oid(defect));
        post(DATA + "/Note", note);
        return null;
    }
}
