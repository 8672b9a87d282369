package com.torrotix.anthill3.domain.announcements;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Factory to restore user announcement instances.
 */
public class UserAnnouncementFactory extends Factory {
    
    /**
     * Singleton instance of this class
     */
    private static UserAnnouncementFactory instance = new UserAnnouncementFactory();
    
    /**
     * Gets the singleton instance of this factory.
     * @return the singleton instance
     */
    public static UserAnnouncementFactory getInstance() {
        return instance;
    }
    
    /**
     * Singleton guard
     */
    protected UserAnnouncementFactory() {
        super();
    }
    
    /**
     * Restore a user announcement
     * @param id the identifier of the user announcement
     * @return the user announcement
     * @throws PersistenceException
     */
    public UserAnnouncement restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        UserAnnouncement result = null;
        result = scope.restore(UserAnnouncement.class, id);
        
        return result;
    }
    
    /**
     * Restore all user announcements.
     * @return all user announcements.
     * @throws PersistenceException
     */
    public UserAnnouncement[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        UserAnnouncement[] result = null;
        
        // get all user announcements
        Persistent[] temp = scope.restoreAll(UserAnnouncement.class);
        // Copies each element so the result's runtime type is UserAnnouncement[], which a direct
        // cast of Persistent[] would not guarantee.
        result = new UserAnnouncement[temp.length];
        for (int i = 0; i < temp.length; i++) {
            result[i] = (UserAnnouncement) temp[i];
        }
        
        return result;
    }
    
    /**
     * Restore all announcements for a user.
     * @param user target user
     * @return all user announcements of the user; empty for a new user.
     * @throws PersistenceException
     */
    public UserAnnouncement[] restoreAllForUser(User user) throws PersistenceException {
        // Starts empty so a new user, with nothing stored yet, yields an empty array and no query
        // is run.
        Persistent[] resultArray = new Persistent[0];
        
        // Dereferences user, so a null user throws NullPointerException.
        if (!user.isNew()) {
            UnitOfWork scope = UnitOfWork.getCurrent();
            GenericDelegate delegate = new GenericDelegate(UserAnnouncement.class,
                    "restoreAllForUser", new Class[] {User.class}, user);
            // The delegate runs restoreAllForUser for UserAnnouncement, passing the user as its
            // single User argument.
            resultArray = (Persistent[]) scope.executeDelegate(delegate);
        }
        
        // Sized exactly, so toArray fills this array rather than allocating another; any element
        // that is not a UserAnnouncement raises ArrayStoreException.
        UserAnnouncement[] result = new UserAnnouncement[resultArray.length];
        Arrays.asList(resultArray).toArray(result);
        return result;
    }
}
