package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;

/**
 * A named, persistent list of who/when entries. Deletion is refused while active projects still
 * use it.
 */
public class NotificationScheme extends AbstractPersistent {
    private static final long serialVersionUID = -6262477115708003357L;

    /**
     * String field: name
     */
    private String name = null;

    /**
     * String field: description
     */
    private String description = null;

    /**
     * ObjectList field: whoWhenList
     */
    protected PersistentList whoWhenList = new PersistentArrayList();

    /**
     * Constructor
     */
    public NotificationScheme() {
        super();
    }

    /**
     * Constructor
     * 
     * @param newInstance
     */
    public NotificationScheme(boolean newInstance) {
        super(newInstance);
    }

    // ////////////////////
    // Accessors

    /**
     * Setter for name
     * 
     * @param name
     *            The name to set.
     */
    public void setName(String name) {
        // Unlike the generator setters, this marks the scheme dirty even when the value is
        // unchanged.
        setDirty();
        this.name = name;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#getName()
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Setter for description
     * 
     * @param description
     *            The description to set.
     */
    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }

    /**
     * Getter for description
     * 
     * @return description.
     */
    public String getDescription() {
        return this.description;
    }

    // ////////////////////
    // whoWhenList

    /**
     * Getter for whoWhenList array
     * 
     * @return array of installed whoWhenList objects.
     */
    public NotificationSchemeWhoWhen[] getWhoWhenArray() {
        // The array is sized to the current list, so toArray fills it in list order.
        NotificationSchemeWhoWhen[] result = new NotificationSchemeWhoWhen[whoWhenList.size()];
        whoWhenList.toArray(result);
        return result;
    }

    /**
     * Contains method
     * 
     * @param whoWhen
     *            The whoWhen to check for.
     * @return true if installed.
     */
    public boolean containsWhoWhen(NotificationSchemeWhoWhen whoWhen) {
        return whoWhenList.contains(whoWhen);
    }

    /**
     * Accessor method for whoWhen
     * 
     * @param seq
     *            The index in the list of the object to get.
     * @return The whoWhen object, or null if the index is out of range.
     */
    public NotificationSchemeWhoWhen getWhoWhen(int seq) {
        NotificationSchemeWhoWhen whoWhen = null;
        // Out-of-range indexes, including negative ones, return null instead of throwing.
        if (0 <= seq && seq < whoWhenList.size()) {
            whoWhen = (NotificationSchemeWhoWhen) whoWhenList.get(seq);
        }

        return whoWhen;
    }

    /**
     * Adder method for whoWhen
     * 
     * @param whoWhen
     *            The whoWhen to add.
     */
    public void addWhoWhen(NotificationSchemeWhoWhen whoWhen) {
        setDirty();
        // Duplicates are not added again. A newly added entry gets this scheme as its owner.
        if (!whoWhenList.contains(whoWhen)) {
            whoWhenList.add(whoWhen);
            whoWhen.setOwner(this);
        }
    }

    /**
     * Remover method for whoWhen
     * 
     * @param whoWhen
     *            The whoWhen to remove.
     */
    public void removeWhoWhen(NotificationSchemeWhoWhen whoWhen) {
        // Only an actual removal marks the scheme dirty.
        if (whoWhenList.remove(whoWhen)) {
            setDirty();
        }
    }

    /**
     * Remover method for whoWhen
     * 
     * @param seq
     *            The index in the list of the whoWhen to remove.
     */
    public void removeWhoWhen(int seq) {
        // The bounds check turns an out-of-range index into a no-op. Only a real removal marks the
        // scheme dirty.
        if (0 <= seq && seq < whoWhenList.size() &&
                whoWhenList.remove(seq) != null) {
            setDirty();
        }
    }
    
    /**
     * Refuses to delete a scheme that is still used by active projects.
     *
     * @see com.torrotix.anthill3.domain.persistent.AbstractPersistent#delete()
     */
    @Override
    public void delete() throws UnableToDeleteException {
        try {
            String[] projectNames = NotificationSchemeFactory.getInstance()
                    .getActiveProjectNamesForNotificationScheme(this);
            // Example: projects "P1" and "P2" produce "in use by projects - P1, P2".
            if (projectNames.length > 0) {
                StringBuilder sb = new StringBuilder("in use by projects - ");
                sb.append(projectNames[0]);
                for (int i = 1; i < projectNames.length; i++) {
                    sb.append(", ");
                    sb.append(projectNames[i]);
                }

                throw new UnableToDeleteException(sb.toString());
            }
        }
        catch (PersistenceException e) {
            // Lookup failures block deletion as well.
            throw new UnableToDeleteException(e.getMessage(), e);
        }
        
        // This is reached only when no active project uses the scheme.
        super.delete();
    }
}
