package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Factory pattern to restore
 * {@link com.torrotix.anthill3.domain.profile.ArtifactDeliverPatterns}s from the
 * persistence layer
 */
@SuppressWarnings("deprecation")
public class ArtifactDeliverPatternsFactory extends Factory {
    /** Singleton pattern instance */
    private static ArtifactDeliverPatternsFactory instance = new ArtifactDeliverPatternsFactory();

    
    /**
     * Accessor for the singleton pattern
     * 
     * @return the {@link ArtifactDeliverPatternsFactory} instance
     */
    public static ArtifactDeliverPatternsFactory getInstance() {
        // The same instance is created eagerly at class load and shared by all callers.
        return instance;
    }

    /** Don't allow direct instantiation */
    /*package*/ArtifactDeliverPatternsFactory() {
        /* nothing */
    }

    
    /**
     * Restore an
     *  ArtifactDeliverPatterns from the
     * persistence layer
     * 
     * @param  id the ID of an ArtifactDeliverPatterns
     * @return the restored ArtifactDeliverPatterns
     * @throws PersistenceException
     */
    public ArtifactDeliverPatterns restore(Long id)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // Restores within the current unit of work.
        ArtifactDeliverPatterns result = scope.restore(ArtifactDeliverPatterns.class, id);
        
        return result;
    }
    

    /**
     * Restores all
     *  {@link com.torrotix.anthill3.domain.profile.ArtifactDeliverPatterns}s
     * from the persistence layer
     * 
     * @return the sorted array of ArtifactDeliverPatterns
     * @throws PersistenceException
     */
    public ArtifactDeliverPatterns[] restoreAll()
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // restoreAll returns Persistent[], so it is copied into a typed array. arraycopy throws
        // ArrayStoreException if an element has another type.
        Persistent[] temp = scope.restoreAll(ArtifactDeliverPatterns.class);
        ArtifactDeliverPatterns[] result = new ArtifactDeliverPatterns[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        // Sorted with Persistent.NameComparator, not with this class's compareTo by artifact set
        // name.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }


    /**
     * Restores all ArtifactDeliverPatterns for the specified build profile
     * 
     * @param profile the profile that contains the ArtifactDeliverPatterns
     * @return the array of ArtifactDeliverPatterns
     * @throws PersistenceException
     */
    public ArtifactDeliverPatterns[] restoreAllForBuildProfile(BuildProfile profile)
            throws PersistenceException {
        ArtifactDeliverPatterns[] result = null;
        // A profile with no id has never been stored, so it returns an empty array without
        // querying the unit of work.
        if (profile.getId() == null) {
            result = new ArtifactDeliverPatterns[0];
        }
        else {
            UnitOfWork scope = UnitOfWork.getCurrent();
            // The method name string and the Long parameter type must match the persistence-layer
            // method that the delegate invokes.
            GenericDelegate delegate = new GenericDelegate(ArtifactDeliverPatterns.class,
                    "restoreAllForBuildProfile", new Class[] {Long.class},
                    profile.getId());
            result = (ArtifactDeliverPatterns[]) scope.executeDelegate(delegate);
        }
        return result;
    }
    

    /**
     * Restores all ArtifactDeliverPatterns for the specified artifact set
     * 
     * @param set the set used by the ArtifactDeliverPatterns
     * @return the array of ArtifactDeliverPatterns
     * @throws PersistenceException
     */
    public ArtifactDeliverPatterns[] restoreAllForArtifactSet(ArtifactSet set)
            throws PersistenceException {
        ArtifactDeliverPatterns[] result = null;
        // A set with no id has never been stored, so it returns an empty array without querying
        // the unit of work.
        if (set.getId() == null) {
            result = new ArtifactDeliverPatterns[0];
        }
        else {
            UnitOfWork scope = UnitOfWork.getCurrent();
            // The method name string and the Long parameter type must match the persistence-layer
            // method that the delegate invokes.
            GenericDelegate delegate = new GenericDelegate(ArtifactDeliverPatterns.class,
                    "restoreAllForArtifactSet", new Class[] {Long.class},
                    set.getId());
            result = (ArtifactDeliverPatterns[]) scope.executeDelegate(delegate);

        }
        return result;
    }
}
