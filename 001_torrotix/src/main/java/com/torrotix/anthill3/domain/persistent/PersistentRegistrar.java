package com.torrotix.anthill3.domain.persistent;

/**
 *	Interface implemented by objects that are informed of
 *  changes to Persistent objects.
 */
public interface PersistentRegistrar {
    /**
     * Registers a Persistent.
     */
    public void register(Persistent p);
    
    /**
     * This persistent has been added to a UOW.
     */
    public void registerNew(Persistent p);
    
    /**
     * This persistent has been changed since restore.
     */
    public void registerDirty(Persistent p);
    
    /**
     * This persistent has been deleted.
     */
    public void registerDeleted(Persistent p);
}
