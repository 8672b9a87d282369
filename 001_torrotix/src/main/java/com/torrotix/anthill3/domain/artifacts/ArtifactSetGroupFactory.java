/*
 * Loads ArtifactSetGroup objects through the current UnitOfWork in three ways: one by id, all of
 * them sorted by name, or one by name through a delegate that the unit of work runs. A single
 * shared instance is reached through getInstance.
 */
package com.torrotix.anthill3.domain.artifacts;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

public class ArtifactSetGroupFactory extends Factory {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ArtifactSetGroupFactory instance = new ArtifactSetGroupFactory();

    public static ArtifactSetGroupFactory getInstance() {
        return instance;
    }
    
    protected ArtifactSetGroupFactory() {
    }

    public ArtifactSetGroup restore (Long id) throws PersistenceException {
        final UnitOfWork scope = UnitOfWork.getCurrent();
        ArtifactSetGroup result = null;
        result = scope.restore(ArtifactSetGroup.class, id);
        return result;
    }

    public ArtifactSetGroup[] restoreAll() throws PersistenceException {
        final UnitOfWork scope = UnitOfWork.getCurrent();
        
        Persistent[] temp = scope.restoreAll(ArtifactSetGroup.class);
        
        ArtifactSetGroup[] result = new ArtifactSetGroup[temp.length];
        // The unit of work returns a Persistent[], so copying into a new ArtifactSetGroup[] gives
        // callers a typed array. The name sort then reorders that copy.
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }

    public ArtifactSetGroup restoreForName (String name) throws PersistenceException {
        final UnitOfWork scope = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(ArtifactSetGroup.class, name);
        
        return (ArtifactSetGroup) scope.executeDelegate(delegate);
    }
}
