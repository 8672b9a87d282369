/*
 * Singleton entry point that restores PropertyValueGroup objects through the current unit of work.
 * Restores by id or restores all, and it also runs delegate-based queries by container or by
 * definition group. Each query is built as a GenericDelegate that names the lookup method and
 * passes the owner's Handle as its only argument.
 */
package com.torrotix.anthill3.domain.property;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.plugin.PluginPropertyDefinitionGroup;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;

public class PropertyValueGroupFactory extends Factory {
    
    /**
     * Created eagerly, so getInstance always returns this same instance.
     */
    private static final PropertyValueGroupFactory instance = new PropertyValueGroupFactory();
    
    public static PropertyValueGroupFactory getInstance() {
        return instance;
    }
    
    protected PropertyValueGroupFactory() {}
    
    public PropertyValueGroup restore(Long id) throws PersistenceException {
        return getCurrentUow().restore(PropertyValueGroup.class, id);
    }

    public PropertyValueGroup[] restoreAll() throws PersistenceException {
        Persistent[] result = getCurrentUow().restoreAll(PropertyValueGroup.class);
        // The unit of work returns a plain Persistent[], so it is copied into a
        // PropertyValueGroup[] for callers.
        return cloneArrayAs(result, PropertyValueGroup[].class);
    }

    public PropertyValueGroup[] restoreAllForContainer(PropertyValueGroupHolder owner)
    throws PersistenceException {
        // Builds the same lookup as PropertyValueGroupDelegate, using the owner's Handle; the unit
        // of work runs it, and the result is cast to the typed array.
        Delegate delegate = new GenericDelegate(PropertyValueGroup.class, "restoreAllForContainer", 
                new Class<?>[] {Handle.class}, Handle.valueOf(owner));
        return (PropertyValueGroup[]) getCurrentUow().executeDelegate(delegate);
    }
    
    public PropertyValueGroup[] restoreAllForPropertyDefinitionGroup(PluginPropertyDefinitionGroup propDefGroup)
    throws PersistenceException {
        Delegate delegate = new GenericDelegate(PropertyValueGroup.class,
                "restoreAllForPropertyDefinitionGroup",
                new Class<?>[] {Handle.class}, Handle.valueOf(propDefGroup));
        return (PropertyValueGroup[]) getCurrentUow().executeDelegate(delegate);
    }
    
}
