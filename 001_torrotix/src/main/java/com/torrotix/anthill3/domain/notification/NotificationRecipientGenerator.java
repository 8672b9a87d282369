/*
 * Abstract persistent base for objects that turn a notification's property map into an array of
 * recipients, with subclasses supplying determineRecipientArrayFor. The name and description
 * setters mark the object dirty only when the value changes, as judged by ObjectUtil.isEqual.
 * Before deleting, the class asks NotificationRecipientGeneratorFactory for the names of the
 * schemes that reference this generator, and it refuses while any exist.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.commons.util.ObjectUtil;

import java.util.Map;

public abstract class NotificationRecipientGenerator extends AbstractPersistent {
    String name = null;
    String description = null;
    
    public NotificationRecipientGenerator() {
        super(true);
    }

    /**
     * Public construction always passes true to the superclass, while this package-private
     * constructor lets code in the package pass the flag itself.
     */
    NotificationRecipientGenerator(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Setting "Team" over "Team" skips setDirty, so an unchanged generator is not flagged as
        // modified.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }
    
    /**
     * Determines the recipients to notify for the given notification context.
     */
    public abstract NotificationRecipient[] determineRecipientArrayFor(Map<String, Object> properties);

    /**
     * Refuses to delete a generator that is still used by notification schemes.
     *
     * @see com.torrotix.anthill3.domain.persistent.AbstractPersistent#delete()
     */
    @Override
    public void delete() throws UnableToDeleteException {
        try {
            String[] schemeNames = NotificationRecipientGeneratorFactory.getInstance()
                    .getNotificationSchemeNamesForRecipientGenerator(this);
            // With schemes "A" and "B" the message becomes "in use by Notification Schemes - A,
            // B", and super.delete() is never reached.
            if (schemeNames.length > 0) {
                StringBuilder sb = new StringBuilder("in use by Notification Schemes - ");
                sb.append(schemeNames[0]);
                for (int i = 1; i < schemeNames.length; i++) {
                    sb.append(", ");
                    sb.append(schemeNames[i]);
                }

                throw new UnableToDeleteException(sb.toString());
            }
        }
        catch (PersistenceException e) {
            // A failed usage lookup also blocks deletion, wrapped with its cause, so the generator
            // is not deleted while its use is unknown.
            throw new UnableToDeleteException(e.getMessage(), e);
        }
        
        super.delete();
    }
}
