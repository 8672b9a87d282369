package com.torrotix.anthill3.domain.announcements;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.security.User;

/**
 * A announcement sent to a user.
 */
public class UserAnnouncement
    extends AbstractPersistent {
    
    /**
     * SVUID
     */
    private static final long serialVersionUID = 5703285228314787034L;

    /**
     * Seen state.
     */
    private boolean seen = false;
    /**
     * Announcement.
     */
    private Announcement announcement;
    
    /**
     * User
     */
    private User user;

    /**
     * Constructs a new UserAnnouncement instance.
     */
    public UserAnnouncement() {
        
    }
    
    /**
     * Constructor
     */
    public UserAnnouncement(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Sets the seen state of the announcement.
     * @param seen if seen
     */
    public void setSeen(boolean seen) {
        // Marks the record dirty on every call, even when the seen state does not change.
        setDirty();
        this.seen = seen;
    }
    /**
     * Gets the state.
     * @return if seen
     */
    public boolean isSeen() {
        // False until setSeen(true); new instances start unseen.
        return seen;
    }
    
    /**
     * @return announcement
     */
    public Announcement getAnnouncement() {
        return announcement;
    }

    /**
     * @param announcement announcement
     */
    public void setAnnouncement(Announcement announcement) {
        // Only the reference is kept; the announcement is neither copied nor stored here.
        setDirty();
        this.announcement = announcement;
    }

    /**
     * @return user
     */
    public User getUser() {
        return user;
    }


    /**
     * @param user user
     */
    public void setUser(User user) {
        // Marks the record dirty on every call, even when the user is unchanged.
        setDirty();
        this.user = user;
    }
}
