/*
 * Loads ProjectEnvironmentProperty objects through the unit of work returned by
 * UnitOfWork.getCurrent(), either directly by id or class, or by giving a GenericDelegate a query
 * name, its parameter types and arguments for the unit of work to execute. Each overload that
 * takes a Project or ServerGroup wraps it in a new Handle and forwards to the Handle overload, so
 * the query calls live in one place. Every array result is sorted with Persistent.NameComparator
 * before it is returned; the single-property lookup is returned as the delegate gives it. Callers
 * share the one instance held by getInstance.
 */
package com.torrotix.anthill3.domain.project.envprops;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

public class ProjectEnvironmentPropertyFactory extends Factory {
    /**
     * Created eagerly when the class loads; the constructor is protected, so callers outside the
     * package or subclasses reach the factory only through getInstance.
     */
    private static ProjectEnvironmentPropertyFactory instance = new ProjectEnvironmentPropertyFactory();

    public static ProjectEnvironmentPropertyFactory getInstance() {
        return instance;
    }

    /**
     * Constructor
     */
    protected ProjectEnvironmentPropertyFactory() {
        super();
    }

    public ProjectEnvironmentProperty restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The generic restore yields the typed object directly, so no cast is needed here, unlike
        // the array methods below.
        ProjectEnvironmentProperty result = scope.restore(ProjectEnvironmentProperty.class, id);
        return result;
    }

    public ProjectEnvironmentProperty[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        ProjectEnvironmentProperty[] result = null;

        // restoreAll hands back a Persistent[], which cannot simply be cast to the narrower array
        // type.
        Persistent[] temp = scope.restoreAll(ProjectEnvironmentProperty.class);
        result = new ProjectEnvironmentProperty[temp.length];
        // Copying into a ProjectEnvironmentProperty[] gives the caller the exact element type;
        // System.arraycopy throws ArrayStoreException if any restored element is of another class.
        System.arraycopy(temp, 0, result, 0, temp.length);

        // Sorting in place before returning means every caller sees the same name ordering.
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    public ProjectEnvironmentProperty[] restoreAllForProject(Project project) throws PersistenceException {
        return restoreAllForProject(new Handle(project));
    }

    public ProjectEnvironmentProperty[] restoreAllForProject(Handle project)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        // The query name and the Class[] together describe the signature the delegate invokes; the
        // arguments after them must match those types in number and order.
        GenericDelegate delegate =
                new GenericDelegate(ProjectEnvironmentProperty.class, "restoreAllForProject",
                        new Class[]{Handle.class}, project);
        // The cast assumes the delegate returns an array of this type; a null result would make
        // the Arrays.sort call below throw NullPointerException.
        ProjectEnvironmentProperty[] result =
                (ProjectEnvironmentProperty[]) uow.executeDelegate(delegate);

        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    public ProjectEnvironmentProperty[] restoreAllForProjectAndServerGroup(Project project,
            ServerGroup serverGroup) throws PersistenceException {
        // Both objects are wrapped in fresh Handles, so this overload behaves exactly like the
        // Handle version.
        return restoreAllForProjectAndServerGroup(new Handle(project), new Handle(serverGroup));
    }

    public ProjectEnvironmentProperty[] restoreAllForProjectAndServerGroup(Handle project,
            Handle serverGroup) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericDelegate delegate =
                new GenericDelegate(ProjectEnvironmentProperty.class,
                        "restoreAllForProjectAndServerGroup", new Class[]{Handle.class,
                                Handle.class}, project, serverGroup);
        ProjectEnvironmentProperty[] result =
                (ProjectEnvironmentProperty[]) uow.executeDelegate(delegate);

        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    public ProjectEnvironmentProperty restoreForProjectAndServerGroup(Project project,
            ServerGroup serverGroup, String propName) throws PersistenceException {
        return restoreForProjectAndServerGroup(new Handle(project), new Handle(serverGroup),
            propName);
    }

    public ProjectEnvironmentProperty restoreForProjectAndServerGroup(Handle project,
            Handle serverGroup, String propName) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        // The third parameter type, String.class, pairs with propName, which picks one property
        // within the project and server group.
        GenericDelegate delegate =
                new GenericDelegate(ProjectEnvironmentProperty.class,
                        "restoreForProjectAndServerGroup", new Class[]{Handle.class, Handle.class,
                                String.class}, project, serverGroup, propName);
        // A single object comes back, so there is nothing to sort.
        ProjectEnvironmentProperty result =
                (ProjectEnvironmentProperty) uow.executeDelegate(delegate);

        return result;
    }
}
