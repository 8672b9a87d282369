package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.security.User;

import java.util.Date;

/**
 * A text note on a build life, with its author and creation time. The author is kept as a handle
 * and resolved lazily.
 */
public class BuildLifeNote extends AbstractPersistentDependent {
    private static final long serialVersionUID = -211706066992587351L;

    private transient User user = null;
    private Handle userHandle = null;
    private String content = null;
    private Date creationTime;


    /**
     * Leaves every field null, so getAuthor and getCreationDate return null.
     */
    protected BuildLifeNote() {}

    /**
     * Constructs the BuildLifeNote by providing the text content.
     *
     * @param content The content of the note.
     * @param author the user that wrote it.
     */
    public BuildLifeNote(String content, User author) {
        this.user = author;
        this.userHandle = Handle.valueOf(author);
        creationTime = new Date();
        this.content = content;
    }

    /**
     * Constructs the BuildLifeNote by providing the text content.
     *
     * @param content The content of the note.
     * @param authorHandle the handle to the user that wrote it.
     */
    public BuildLifeNote(String content, Handle authorHandle) {
        // Only the handle is kept here; the author is resolved on the first getAuthor call.
        this.user = null;
        this.userHandle = authorHandle;
        creationTime = new Date();
        this.content = content;
    }


    public String getContent() {
        return content;
    }

    public Date getCreationDate() {
        // Returns a copy, or null when no time was set.
        return creationTime == null ? null
                : (Date) creationTime.clone();
    }

    public User getAuthor() {
        // With no handle, the author stays null.
        if (user == null && userHandle != null) {
            user = (User) userHandle.dereference();
        }

        return user;
    }
}
