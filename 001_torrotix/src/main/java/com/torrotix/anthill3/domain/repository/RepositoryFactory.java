package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSource;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSupport;
import com.torrotix.anthill3.domain.plugin.Plugin;
import com.torrotix.anthill3.domain.repository.plugin.PluginRepository;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class RepositoryFactory
    extends Factory
    implements PersistentFactoryEventSource {

    /**
     * Created once at class load. getInstance always returns this instance.
     */
    private static RepositoryFactory instance = new RepositoryFactory();

    public static RepositoryFactory getInstance() {
        return instance;
    }

    /**
     * Built with this factory as its source. The listener methods below all forward to it.
     */
    private PersistentFactoryEventSupport eventSupport =
        new PersistentFactoryEventSupport(this);

    /**
     *
     * Constructor
     */
    protected RepositoryFactory() {
    }

    /**
     * Restore a complete Repository by ID
     *
     * @param  id  ID of the Repository
     * @return Complete Repository
     *
     * @throws  PersistenceException  Trouble communicating with the DB
     */
    public Repository restore(Long id)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Repository result = scope.restore(Repository.class, id);
        return result;
    }

    /**
     * Get all Repositories, sorted by name.
     *
     * @return  all Repositories
     *
     * @throws  PersistenceException  Trouble communicating with the DB
     */
    public Repository[] restoreAll()
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(Repository.class);
        // Sorts temp in place by name before it is copied into a Repository[]. That order is what
        // restoreAll promises its callers.
        Arrays.sort(temp, new Persistent.NameComparator());
        return cloneArrayAs(temp, Repository[].class);
    }

    /**
     * Restore all repositories of the given type.
     *
     * @param repoType the repository class to match
     * @return the matching repositories, sorted by name
     * @throws PersistenceException
     */
    @SuppressWarnings("unchecked")
    public Repository[] restoreAllForType(Class<? extends Repository> repoType)
            throws PersistenceException {
        Repository[] repo = this.restoreAll();
        ArrayList<Repository> resultList = new ArrayList<Repository>(repo.length);
        for (Repository element : repo) {
            // isInstance also matches subclasses of repoType, not only the exact class. The list
            // is presized to the full count, an upper bound on matches. No match gives an empty
            // array.
            if (repoType.isInstance(element)) {
                resultList.add(element);
            }
        }
        Collections.sort(resultList, new Persistent.NameComparator());
        return resultList.toArray(new Repository[] { });
    }

    /**
     * Returns a sorted array of plugin repositories which are pointing
     * to the passed plugin.
     *
     * @param plugin the plugin to get repositories for
     *
     * @return array of repositories pointing to the plugin passed
     *
     * @throws PersistenceException
     */
    public PluginRepository[] restoreAllForPlugin(Plugin plugin)
            throws PersistenceException {

        Delegate delegate = new GenericDelegate(Repository.class,
                "restoreAllForPlugin", new Class[] {Handle.class},
                Handle.valueOf(plugin));

        // The cast needs the delegate to return an actual PluginRepository[]. An array of another
        // runtime type throws ClassCastException, even when every element is a PluginRepository.
        // The result is then sorted in place by name.
        PluginRepository[] result = (PluginRepository[]) UnitOfWork.getCurrent()
                .executeDelegate(delegate);

        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    /**
     * Restore the Repository by name
     *
     * @param  name  name of the Repository
     * @return Complete Repository
     *
     * @throws  PersistenceException  Trouble communicating with the DB
     */
    public Repository restoreForName(String name)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(Repository.class, name);
        Repository result = (Repository)scope.executeDelegate(delegate);
        return result;
    }

    //------------------------------------------------------------------------------------------------
    // getActiveProjectNamesForRepository
    //------------------------------------------------------------------------------------------------
    public String[] getActiveProjectNamesForRepository(Repository rep)
            throws PersistenceException {
        Handle repHandle = Handle.valueOf(rep);

        return getActiveProjectNamesForRepository(repHandle);
    }

    /**
     * Find the names of all projects that are currently referencing this Repository.
     *
     * @param  repo The handle of the Repository
     *
     * @return  names of the active projects for the given Repository
     *
     * @throws  PersistenceException  Trouble communicating with the DB
     */
    public String[] getActiveProjectNamesForRepository(Handle repo)
            throws PersistenceException {
        // A handle with no ID yields an empty array and runs no query. repo itself must not be
        // null, since getId() is called on it.
        if (repo.getId() == null) {
            return new String[0];
        }
        else {
            UnitOfWork scope = UnitOfWork.getCurrent();
            Delegate delegate = new GenericNonPersistentDelegate(Repository.class,
                    "getActiveProjectNamesForRepository",
                    new Class[] {Handle.class}, repo);
            String[] result = (String[])scope.executeDelegate(delegate);

            return result;
        }
    }

    //------------------------------------------------------------------------------------------------
    // Listeners
    //------------------------------------------------------------------------------------------------
    public void addPersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.addPersistentFactoryEventListener(listener);
    }

    public void removePersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.removePersistentFactoryEventListener(listener);
    }

    public void firePersistentDeleted(Persistent persistent) {
        eventSupport.firePersistentDeleted(persistent);
    }

    public void firePersistentStored(Persistent persistent) {
        eventSupport.firePersistentStored(persistent);
    }
}
