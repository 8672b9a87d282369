/*
 * Singleton factory for NotificationScheme objects that restores schemes through the current
 * UnitOfWork by id, by name, or all at once ordered by Persistent.NameComparator. It also reports
 * the names of the active projects that use a scheme. NotificationScheme.delete() relies on that
 * query, which gives an empty array for a scheme with no id and otherwise returns the result of a
 * GenericNonPersistentDelegate call. Each method reads UnitOfWork.getCurrent() on every call, so a
 * unit of work must be current beforehand.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

public class NotificationSchemeFactory extends Factory {
    private static NotificationSchemeFactory instance = new NotificationSchemeFactory();

    /*
     * Singleton Requirements
     */

    public static NotificationSchemeFactory getInstance() {
        return instance;
    }

    protected NotificationSchemeFactory() {
    }

    public NotificationScheme restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        NotificationScheme result = null;
        result = scope.restore(NotificationScheme.class, id);

        return result;
    }

    /**
     * @return all notification schemes, sorted by name
     * @throws PersistenceException
     */
    public NotificationScheme[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        NotificationScheme[] result = null;
        // The Persistent[] result is copied into a typed array so callers get
        // NotificationScheme[], and the copy is then sorted in place by name.
        Persistent[] temp = scope.restoreAll(NotificationScheme.class);
        result = new NotificationScheme[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    public NotificationScheme restoreForName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        RestoreForNameDelegate delegate = new RestoreForNameDelegate(NotificationScheme.class, name);

        // The delegate's result is cast to NotificationScheme.
        return (NotificationScheme) scope.executeDelegate(delegate);
    }
    
    public String[] getActiveProjectNamesForNotificationScheme(NotificationScheme cleanup)
            throws PersistenceException {
        // The parameter named cleanup is the scheme, and wrapping it in a Handle routes both
        // overloads through one id check.
        return getActiveProjectNamesForNotificationScheme(new Handle(cleanup));
    }

    /**
     * @return the names of the active projects using the scheme, or an empty array
     *         if the scheme has not been stored yet
     */
    public String[] getActiveProjectNamesForNotificationScheme(Handle cleanup)
            throws PersistenceException {
        // A scheme without an id yields no names, which lets delete() continue to super.delete().
        if (cleanup.getId() == null) {
            return new String[0];
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The delegate names getActiveProjectNamesForNotificationScheme, declares one Long
        // parameter and passes the scheme's id, and its result is cast to String[].
        Delegate delegate = new GenericNonPersistentDelegate(
                NotificationScheme.class, "getActiveProjectNamesForNotificationScheme", 
                new Class[] {Long.class}, cleanup.getId());

        return (String[]) scope.executeDelegate(delegate);
    }
}
