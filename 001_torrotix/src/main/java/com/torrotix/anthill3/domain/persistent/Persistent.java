package com.torrotix.anthill3.domain.persistent;

import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;

import java.io.Serializable;
import java.util.Comparator;

/**
 *  Interface implemented by objects that have a persistence lifecycle.
 */
public interface Persistent extends PersistentDependentOwner, Serializable {
    /**
     * Distinct bits, so states can be combined: NEW | MODIFIED is 5.
     */
    public static final int NEW = 1;
    public static final int DELETED = 2;
    public static final int MODIFIED = 4;

    
    /**
     * @param uow Unit of Work
     */
    public void setUnitOfWork(UnitOfWork uow);
    
    /**
     * Returns the UnitOfWork associated with this Persistent.
     */
    public UnitOfWork getUnitOfWork();
    
    /**
     * Returns the ID of this Persistent Object
     */
    public Long getId();
    
    /**
     * Sets the ID of this Persistent Object
     */
    public void setId(Long newId);
    
    /**
     * Returns the version of this Persistent Object
     */
    public long getVer();
    
    /**
     * Sets the version of this Persistent Object
     */
    public void setVer(long ver);
    
    /**
     * Returns the Name of this Persistent Object
     */
    public String getName();
    
    /**
     * Returns the Wrapper for this Persistent Object
     */
    public IdentityWrapper getWrapper();

    /**
     * Returns <code>true</code> if this persistent is transient,
     * meaning that it was not retrieved from the db.
     */
    public boolean isNew();
    
    /**
     * Returns <code>true</code> if this persistent has been deleted.
     */
    public boolean isDeleted();
    
    /**
     * @see PersistentDependentOwner#isDirty()
     */
    public boolean isDirty();
    
    /**
     * Stores this persistent in the current unit of work transaction.
     */
    public void store();
    
    /**
     * Deletes this persistent in the current unit of work transaction.
     */
    public void delete();
    
    /**
     * Clears the internal state for the object.
     */
    public void resetState();
    
    /**
     * Returns all the Persistent objects referenced by the Persistent Object
     * that are materialized in memory for the UOW
     */
    public Persistent[] getMaterializedReferenceArray();

    public void setNew();

    public void setNew(boolean cond);

    public void setDeleted();

    public void setDeleted(boolean cond);

    /**
     * Returns the objects that must be committed before this one, or null.
     */
    public Persistent[] getPreCommitPersistentArray();

    /**
     * Returns the objects that must be committed after this one, or null.
     */
    public Persistent[] getPostCommitPersistentArray();
    
    public static class NameComparator implements Comparator<Persistent>, Serializable {
        private static final long serialVersionUID = 1470779245225938828L;
        
        /**
         * Gives a total order for sorting: null first, then name ignoring case, then id, then
         * runtime class name. Two committed objects with the same id and class compare as 0.
         * Distinct unsaved objects with the same name and class are separated by identity hash, so
         * a sorted set keeps both.
         */
        public int compare(Persistent p1, Persistent p2) {
            if (p1 == p2) {
                return 0;
            }
            else if (p1 == null) {
                return -1;
            }
            else if (p2 == null) {
                return 1;
            }
            
            int result = StringUtil.compareIgnoreCase(p1.getName(), p2.getName());
            
            if (result == 0) {
                result = ObjectUtil.compare(p1.getId(), p2.getId());
                
                // Ties on name and id are broken by class name, then by
                // identity hash for objects without an id
                if (result == 0) {
                    // Class.toString adds "class " or "interface ", e.g. "class a.b.Widget", so
                    // concrete classes still compare by their full names.
                    result = p1.getClass().toString().compareTo(p2.getClass().toString());
                    if (result == 0) {
                        if (p1.getId() == null) {
                            result = System.identityHashCode(p1) - System.identityHashCode(p2);
                        }
                    }
                }
            }
            return result;
        }
    }
}
