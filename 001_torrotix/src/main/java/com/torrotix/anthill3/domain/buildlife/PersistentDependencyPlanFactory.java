package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Singleton factory; every lookup runs through the current UnitOfWork.
 */
public class PersistentDependencyPlanFactory extends Factory {

    /**
     * Created eagerly when the class loads; getInstance always returns this one instance.
     */
    private static PersistentDependencyPlanFactory instance =
        new PersistentDependencyPlanFactory();


    /**
     * Standard factory method
     *
     * @return the factory instance
     */
    public static PersistentDependencyPlanFactory getInstance() {
        return instance;
    }


    /**
     * Default constructor (protected to avoid instantiation)
     */
    protected PersistentDependencyPlanFactory() {
        // nothing to do
    }


    /**
     * Restore a PersistentDependencyPlan instance from the persistent store by id.
     *
     * @param id         the identifier for the PersistentDependencyPlan
     * @return A restored PersistentDependencyPlan.
     * @throws PersistenceException if the PersistentDependencyPlan cannot be restored
     */
    public PersistentDependencyPlan restore(Long id)
        throws PersistenceException {

        // Uses the unit of work current on the calling thread.
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(PersistentDependencyPlan.class, id);
    }


    /**
     * Restore a set of dependency plan records that contain a reference to this
     * build life for the purpose of updating each one.
     *
     * @throws PersistenceException if the plans cannot be restored
     *
     * @return the set of dependency plans that reference this build life
     */
    public Set<PersistentDependencyPlan> restoreAllDependentUponBuildLife(CodestationCompatableBuildLife life)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Runs the named restoreAllDependentUponBuildLife query on PersistentDependencyPlan, with
        // the life as its single argument.
        Delegate delegate = new GenericDelegate(PersistentDependencyPlan.class,
                "restoreAllDependentUponBuildLife", new Class[]{ CodestationCompatableBuildLife.class }, life);
        PersistentDependencyPlan[] result = (PersistentDependencyPlan[]) scope.executeDelegate(delegate);

        // LinkedHashSet keeps the delegate's order while dropping duplicate plans; the returned
        // set cannot be modified.
        return Collections.unmodifiableSet(new LinkedHashSet<PersistentDependencyPlan>(Arrays.asList(result)));
    }

    /**
     * Query to check to see if the {@link ArtifactSet}
     * is in use on a build profile relationship that would be configured as a dependency
     *
     *
     * @param set
     *
     * @return true if a profile relationship is configured to use this set as a dependency
     *
     * @throws PersistenceException
     */
    public boolean isArtifactSetInUseByDependency(ArtifactSet set) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The query receives a handle to the set rather than the set itself.
        Delegate delegate = new GenericNonPersistentDelegate(PersistentDependencyPlan.class,
                "isArtifactSetInUseByDependency",
                new Class[]{ Handle.class },
                Handle.valueOf(set));
        // The delegate's Boolean result is unboxed here.
        return ((Boolean) scope.executeDelegate(delegate)).booleanValue();
    }
}
