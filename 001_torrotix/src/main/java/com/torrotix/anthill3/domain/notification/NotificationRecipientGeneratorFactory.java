/*
 * Singleton factory that loads NotificationRecipientGenerator objects through the current
 * UnitOfWork, by id, all at once or by name, and reports which notification schemes use a
 * generator. Each method reads UnitOfWork.getCurrent() when it is called, so a unit of work must
 * be current first. The scheme-name query does not restore objects: it runs a
 * GenericNonPersistentDelegate that names a method, its Long parameter type and the generator's
 * id. NotificationRecipientGenerator.delete() depends on that query to decide whether deletion may
 * go ahead.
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

public class NotificationRecipientGeneratorFactory extends Factory {
    /**
     * Created eagerly when the class loads, and getInstance returns this one object even though
     * the protected constructor permits subclasses.
     */
    private static NotificationRecipientGeneratorFactory instance = new NotificationRecipientGeneratorFactory();

    /*
     * Singleton Requirements
     */

    public static NotificationRecipientGeneratorFactory getInstance() {
        return instance;
    }

    protected NotificationRecipientGeneratorFactory() {
    }

    public NotificationRecipientGenerator restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        NotificationRecipientGenerator result = scope.restore(
                NotificationRecipientGenerator.class, id);

        return result;
    }

    /**
     * @return all recipient generators, sorted by name
     * @throws PersistenceException
     */
    public NotificationRecipientGenerator[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        NotificationRecipientGenerator[] result = null;
        // The unit of work returns Persistent[], so the elements are copied into a typed array
        // before being sorted with Persistent.NameComparator.
        Persistent[] temp = scope.restoreAll(NotificationRecipientGenerator.class);
        result = new NotificationRecipientGenerator[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    public NotificationRecipientGenerator restoreForName(String name) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        RestoreForNameDelegate delegate = new RestoreForNameDelegate(NotificationRecipientGenerator.class, name);

        // The delegate's result is cast to the generator type.
        NotificationRecipientGenerator nrGen = (NotificationRecipientGenerator) uow.executeDelegate(delegate);

        return nrGen;
    }
    
    public String[] getNotificationSchemeNamesForRecipientGenerator(NotificationRecipientGenerator generator)
            throws PersistenceException {
        // The generator is wrapped in a Handle so that both overloads share the id check below.
        return getNotificationSchemeNamesForRecipientGenerator(new Handle(generator));
    }
    
    /**
     * @return the names of the notification schemes using the generator, or an empty array
     *         if the generator has not been stored yet
     */
    public String[] getNotificationSchemeNamesForRecipientGenerator(Handle handle) throws PersistenceException {
        // With no id there is nothing to query by, so an empty array is returned without running a
        // delegate, and delete() then proceeds.
        if (handle.getId() == null) {
            return new String[0];
        }
        
        // The delegate names getNotificationSchemeNamesForRecipientGenerator, declares one Long
        // parameter and passes the handle's id, and its result is cast to String[].
        Delegate delegate = new GenericNonPersistentDelegate(
                NotificationRecipientGenerator.class, "getNotificationSchemeNamesForRecipientGenerator",
                new Class[] {Long.class}, handle.getId());

        return (String[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
}
