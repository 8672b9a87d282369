/*
 * Looks up stored plugins through one shared factory instance, running each query in the current
 * UnitOfWork. Lookups by database id and for all plugins call the unit of work's restore methods
 * directly. Lookups by plugin id string and by plugin type build a GenericDelegate naming a query
 * method on Plugin, its parameter types and its argument, and the unit of work executes it. Array
 * results are turned into Plugin[] through cloneArrayAs.
 */
package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class PluginFactory extends Factory {
    
    /**
     * Created eagerly when the class loads; getInstance returns only this instance.
     */
    private static final PluginFactory instance = new PluginFactory();
    
    
    public static PluginFactory getInstance() {
        return instance;
    }
    
    
    protected PluginFactory() {
        super();
    }
    
    
    public Plugin restoreForPluginId(String id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Delegate del = new GenericDelegate(Plugin.class, "restoreForPluginId",
                new Class[] {String.class}, 
                id);
        
        // The delegate's untyped result is cast to Plugin.
        return (Plugin) scope.executeDelegate(del);
    }
    
    
    public Plugin restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        return scope.restore(Plugin.class, id);
    }
    
    
    public Plugin[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Persistent[] result = scope.restoreAll(Plugin.class);
        return cloneArrayAs(result, Plugin[].class);
    }
    
    
    public Plugin[] restoreAllForType(PluginType type) throws PersistenceException {
        Delegate delegate = new GenericDelegate(Plugin.class, "restoreAllForType", 
                new Class[] { PluginType.class }, type);
        
        return cloneArrayAs((Plugin[]) UnitOfWork.getCurrent().executeDelegate(delegate), Plugin[].class);
    }
}
