package com.torrotix.anthill3.domain.announcements;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * Factory to restore announcement instances.
 */
public class AnnouncementFactory extends Factory {
    
    /**
     * Singleton instance of this class
     */
    private static AnnouncementFactory instance = new AnnouncementFactory();
    
    /**
     * Gets the singleton instance of this factory.
     * @return the singleton instance
     */
    public static AnnouncementFactory getInstance() {
        return instance;
    }
    
    /**
     * Singleton guard
     */
    protected AnnouncementFactory() {
        super();
    }
    
    /**
     * Restore a announcement
     * @param id id of announcement to restore
     * @return restored announcement
     * @throws PersistenceException 
     */
    public Announcement restore(Long id) throws PersistenceException {
        // Reads through the current unit of work, and the result belongs to that scope.
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Announcement result = null;
        result = scope.restore(Announcement.class, id);
        
        return result;
    }
    
    /**
     * Restore all announcements.
     * @return all announcements.
     * @throws PersistenceException 
     */
    public Announcement[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Announcement[] result = null;
        
        // get all announcements
        Persistent[] temp = scope.restoreAll(Announcement.class);
        // Copies each element so the result's runtime type is Announcement[]; a direct cast of the
        // returned Persistent[] would throw ClassCastException unless it already had that type. An
        // empty result gives an empty array.
        result = new Announcement[temp.length];
        for (int i = 0; i < temp.length; i++) {
            // Throws ClassCastException if the unit of work returns anything other than an
            // Announcement.
            result[i] = (Announcement) temp[i];
        }
        
        return result;
    }
}
