/*
 * Restores Version objects through the current UnitOfWork: one by id, all versions of a project,
 * or the latest unreleased version of a project. The Project overloads wrap the project in a new
 * Handle and pass it to the Handle overloads, which do the work. The project queries run as
 * delegates through executeDelegate.
 */
package com.torrotix.anthill3.domain.version;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.RestoreAllForProjectDelegate;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Factory for Versions.
 */
public class VersionFactory extends Factory {

    /**
     * Shared instance; the protected constructor still lets subclasses be created.
     */
    private static VersionFactory instance = new VersionFactory();

    /**
     * @return The singleton instance of this class.
     */
    public static VersionFactory getInstance() {
        return instance;
    }

    /**
     * CNSTR
     */
    protected VersionFactory() {
    }

    public Version restore(Long id)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        Version result = scope.restore(Version.class, id);
        return result;
    }

    /**
     * @param project
     */
    public Version[] restoreAllForProject(Project project)
            throws PersistenceException {
        // The new Handle is built from the project, and the Handle overload runs the query.
        return restoreAllForProject(new Handle(project));
    }


    public Version[] restoreAllForProject(Handle projectHandle)
    throws PersistenceException {
        Version[] result = null;
        UnitOfWork uow = UnitOfWork.getCurrent();

        Delegate delegate = new RestoreAllForProjectDelegate(
                projectHandle, Version.class);

        // The delegate returns a Persistent[], which must be retyped for callers.
        Persistent[] temp =
            (Persistent[]) uow.executeDelegate(delegate);

        result = new Version[temp.length];
        // result is sized exactly to temp, so toArray fills it in place; an element that is not a
        // Version throws ArrayStoreException.
        Arrays.asList(temp).toArray(result);

        return result;
    }
    
    public Version restoreLatestUnreleasedForProject(Project project)
            throws PersistenceException {
        return restoreLatestUnreleasedForProject(new Handle(project));
    }


    public Version restoreLatestUnreleasedForProject(Handle projectHandle)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        // Named query taking one Handle parameter; its result is cast straight to Version.
        Delegate delegate = new GenericDelegate(Version.class,
            "restoreLatestUnreleasedForProject",
            new Class[] {Handle.class},
            projectHandle);
        return (Version) uow.executeDelegate(delegate);
    }
}
