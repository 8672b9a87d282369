/*
 * A singleton that loads SourceConfig objects through the current UnitOfWork: one by id, all of
 * them, or those tied to a project, a repository or a work-dir script. Each method that returns an
 * array sorts it in place by name with Persistent.NameComparator before returning. The overloads
 * that take a project or script object return an empty array when that object has no id, and
 * otherwise delegate to the Handle overloads. Every query reads UnitOfWork.getCurrent() at call
 * time, so it runs against whatever unit of work is current on that call.
 */
package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.RestoreAllForProjectDelegate;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.plugin.PluginRepository;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Factory for SourceConfigs
 */
public class SourceConfigFactory extends Factory {

    /**
     * Created eagerly when the class loads, and getInstance returns this same object; the
     * constructor is protected rather than private.
     */
    private static SourceConfigFactory instance = new SourceConfigFactory();
    
    
    /**
     * Singleton accessor.
     * @return the static instance of this singleton
     */
    public static SourceConfigFactory getInstance() {
        return instance;
    }
    
    
    /**
     * Constructor.
     */
    protected SourceConfigFactory() {}
    
    
    public SourceConfig restore(Long id)
    throws PersistenceException {
        // The unit of work is looked up on each call rather than cached, so each request uses its
        // own current scope.
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // Restoring against SourceConfig.class lets the result be any concrete subclass.
        SourceConfig result = scope.restore(SourceConfig.class, id);
        
        return result;
    }

    
    public SourceConfig[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent(); 
        
        SourceConfig[] result = null;
        
        // restoreAll returns a Persistent[], which cannot be cast to SourceConfig[], so the
        // elements are copied into an array of the right type.
        Persistent[] temp = scope.restoreAll(SourceConfig.class);
        
        result = new SourceConfig[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        // The sort is in place and works on the copy, not on the array the unit of work returned.
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    
    /**
     * Returns all the source configs that reference the specified project
     * @param project
     * @return All the source configs for the specified project 
     */
    public SourceConfig[] restoreAllForProject(Project project)
    throws PersistenceException {
        SourceConfig[] result = null;
        
        // An unsaved project has no id, so no stored config can reference it; this returns an
        // empty array without querying.
        if (project.getId() == null) {
            result = new SourceConfig[0];
        }
        else {
            result = restoreAllForProject(new Handle(project));
        }
        
        return result;
    }
    
    
    /**
     * Returns all the source configs that reference the specified project
     * @param projectHandle
     * @return All the source configs for the specified project
     */
    public SourceConfig[] restoreAllForProject(Handle projectHandle)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent(); 
        
        SourceConfig[] result = null;
        
        // The shared project delegate is given SourceConfig.class so it restores only source
        // configs for that project handle.
        RestoreAllForProjectDelegate delegate = new RestoreAllForProjectDelegate(
                projectHandle, SourceConfig.class);
        
        // The cast assumes the delegate returns a SourceConfig[] for this class.
        result = (SourceConfig[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }


    public SourceConfig[] restoreAllForRepo(Repository repo)
    throws PersistenceException {
        Handle repoHandle = new Handle(repo);
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Delegate delegate = null;
        
        // Plugin repositories use the named query "restoreAllForPluginRepo" and every other
        // repository type uses "restoreAllForRepo"; both take the repository handle as their only
        // argument.
        if (repo instanceof PluginRepository) {
            delegate = new GenericDelegate(
                    SourceConfig.class, "restoreAllForPluginRepo",
                    new Class[] { Handle.class }, repoHandle);
        }
        else {
            delegate = new GenericDelegate(
                    SourceConfig.class, "restoreAllForRepo",
                    new Class[] { Handle.class }, repoHandle);
        }
        
        SourceConfig[] result = (SourceConfig[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    
    public SourceConfig[] restoreAllForWorkDirScript(WorkDirScript script)
    throws PersistenceException {
        // The empty array is the default, so an unsaved script with a null id gets no query.
        SourceConfig[] result = new SourceConfig[0];
        
        if (script.getId() != null) {
            result = restoreAllForWorkDirScript(new Handle(script));
        }
        
        return result;
    }
    
    
    public SourceConfig[] restoreAllForWorkDirScript(Handle scriptHandle)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The named query "restoreAllForWorkDirScript" runs with the script handle as its single
        // Handle argument.
        Delegate delegate = new GenericDelegate(
                SourceConfig.class, "restoreAllForWorkDirScript",
                new Class[] { Handle.class }, scriptHandle);
        
        SourceConfig[] result = (SourceConfig[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
}
