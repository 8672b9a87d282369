package com.torrotix.anthill3.domain.artifacts;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

public class ArtifactSetFactory 
    extends Factory {
    
    /**
     * Singleton instance of this class
     */
    private static ArtifactSetFactory instance = new ArtifactSetFactory();
    
    /**
     * Gets the singleton instance of this factory.
     * @return the singleton instance
     */
    public static ArtifactSetFactory getInstance() {
        return instance;
    }
    
    /**
     * Singleton guard
     */
    protected ArtifactSetFactory() {
        super();
    }
    
    /**
     * @param id The id to restore from.
     * @return Returns the restored ArtifactSet.
     *
     * @throws PersistenceException
     */
    public ArtifactSet restore(Long id)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // Reads through the current unit of work.
        ArtifactSet result = scope.restore(ArtifactSet.class, id);

        return result;
    }

    /**
     * @param artifactSetGroup The ArtifactSetGroup to restore from.
     * @return Returns an array of all ArtifactSets for the ArtifactSetGroup, sorted by name.
     *
     * @throws PersistenceException
     */
    public ArtifactSet[] restoreAllForArtifactSetGroup(ArtifactSetGroup artifactSetGroup)
            throws PersistenceException {
        ArtifactSet[] result = null;
        
        // A group without an id has not been stored, so the result is empty and no query is run; a
        // null group throws NullPointerException.
        if (artifactSetGroup.getId() == null) {
            result = new ArtifactSet[0];
        }
        else {
            result = restoreAllForArtifactSetGroup(new Handle(artifactSetGroup));
        }
        
        // Sorts by name; on the non-empty path the Handle overload has already sorted the result.
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }

   /**
     * @param handle The handle of the ArtifactSetGroup to restore from.
     * @return Returns an array of all ArtifactSets for the ArtifactSetGroup, sorted by name.
     *
     * @throws PersistenceException
     */
    public ArtifactSet[] restoreAllForArtifactSetGroup(Handle handle)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(ArtifactSet.class,
                "restoreAllForArtifactSetGroup", new Class[] { Handle.class },
                handle);

        // The delegate's result must be an ArtifactSet[] at runtime, or this cast fails.
        ArtifactSet[] result = (ArtifactSet[]) scope.executeDelegate(delegate);
        
        // Sorted in place with Persistent.NameComparator so callers see the sets in name order.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

}
