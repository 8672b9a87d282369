/*
 * Singleton factory that loads ScriptGroup records through the current UnitOfWork: by id, all
 * groups, only the groups the caller may write to, or by name. Both list methods return arrays
 * sorted by name.
 */
package com.torrotix.anthill3.domain.script;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

public class ScriptGroupFactory 
    extends Factory {

    ////////////////////////////////
    // Class Fields
    //
    
    private static ScriptGroupFactory instance = 
        new ScriptGroupFactory();


    ////////////////////////////////
    // Constructors
    //
    
    public static ScriptGroupFactory getInstance() {
        return instance;
    }

    
    protected ScriptGroupFactory() {
        super();
    }


    ////////////////////////////////
    // Persistence Methods
    //
    
    public ScriptGroup restore(Long id)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(ScriptGroup.class, id);
    }

    
    
    public ScriptGroup[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Persistent[] temp = scope.restoreAll(ScriptGroup.class);
        ScriptGroup[] result = new ScriptGroup[temp.length];
        // Copies into a ScriptGroup[]; an element of another type would raise ArrayStoreException.
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    
    public ScriptGroup[] restoreAllWrite() 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The query is named only by this string with no parameters, so the compiler does not
        // check it against any method.
        Delegate del = new GenericDelegate(ScriptGroup.class, "restoreAllWrite", new Class[0]);
        ScriptGroup[] result = 
            (ScriptGroup[]) scope.executeDelegate(del);
        
        // Sorting here means callers such as the version-1 XML import pick the writable group that
        // comes first by name.
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    

    public ScriptGroup restoreForName(String name) throws PersistenceException {
	    UnitOfWork scope = UnitOfWork.getCurrent();
	    // Name lookup runs as a delegate inside the current unit of work.
	    RestoreForNameDelegate delegate = new RestoreForNameDelegate(ScriptGroup.class, name);
	    return (ScriptGroup) scope.executeDelegate(delegate);
	}
}
