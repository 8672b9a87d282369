/*
 * Singleton factory that loads PostProcessScript records through the current UnitOfWork: by id, as
 * a name-sorted list, or by name through a delegate. Built-in scripts sit at fixed negative ids.
 * Each has a method that returns a Handle without touching storage, and all but the maven one also
 * have a restore method. Two usage queries return the names of active projects and library jobs
 * that use a script. PostProcessScript.delete depends on them and refuses to delete while either
 * list has entries.
 */
package com.torrotix.anthill3.domain.script;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * A Factory class for PostProcessScript objects.
 *
 * @see Persistent
 * @see Factory
 */
public class PostProcessScriptFactory extends Factory {

    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static final PostProcessScriptFactory instance = new PostProcessScriptFactory();
    /**
     * Fixed ids of the built-in scripts; changing one makes the matching restore and handle
     * methods point at a different record.
     */
    private static final Long exitCodeScriptId = Long.valueOf(-3L);
    private static final Long antScriptId = Long.valueOf(-2L);
    private static final Long pvcsScriptId = Long.valueOf(-1L);
    private static final Long starTeampPopScriptId = Long.valueOf(-4L);
    private static final Long mvnScriptId = Long.valueOf(-5L);


    ////////////////////////////////
    // Constructors
    //

    public static PostProcessScriptFactory getInstance() {
        return instance;
    }

    
    protected PostProcessScriptFactory() {
        super();
    }

    
    ////////////////////////////////
    // Persistence Methods
    //

    public PostProcessScript restore(Long id)
    throws PersistenceException {
        // Loads through the unit of work that is current for the calling thread.
        UnitOfWork scope = UnitOfWork.getCurrent();
        PostProcessScript result = 
            scope.restore(PostProcessScript.class, id);
        return result;
    }
    
    
    public PostProcessScript[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Persistent[] temp = scope.restoreAll(PostProcessScript.class);
        PostProcessScript[] result = new PostProcessScript[temp.length];
        // toArray fills the supplied array because it has exactly temp.length slots, turning the
        // Persistent[] into a PostProcessScript[]; an element of another type would raise
        // ArrayStoreException.
        Arrays.asList(temp).toArray(result);
        
        // Sorted by name so callers get a stable, alphabetical list.
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    

	public PostProcessScript restoreForName(String name) throws PersistenceException {
	    UnitOfWork scope = UnitOfWork.getCurrent();
	    // Name lookup runs as a delegate inside the unit of work instead of a restore by id.
	    RestoreForNameDelegate delegate = new RestoreForNameDelegate(PostProcessScript.class, name);
	    return (PostProcessScript) scope.executeDelegate(delegate);
	}


    public PostProcessScript restoreDefault()
    throws PersistenceException {
        // The exit-code script is the general default.
        return restore(PostProcessScriptFactory.exitCodeScriptId);
    }
    
    public Handle restoreDefaultHandle() {
        // Builds the reference from class and id alone, so nothing is loaded until someone
        // dereferences it.
        return new Handle(PostProcessScript.class, PostProcessScriptFactory.exitCodeScriptId);
    }

    public PostProcessScript restoreAntDefault()
    throws PersistenceException {
        return restore(PostProcessScriptFactory.antScriptId);
    }
    
    public Handle restoreAntDefaultHandle() {
        return new Handle(PostProcessScript.class, PostProcessScriptFactory.antScriptId);
    }
    
    public Handle restoreMavenDefaultHandle() {
        return new Handle(PostProcessScript.class, PostProcessScriptFactory.mvnScriptId);
    }
    
    public PostProcessScript restorePerforceDefault()
    throws PersistenceException {
        return restore(PostProcessScriptFactory.pvcsScriptId);
    }
    
    public Handle restorePerforceDefaultHandle() {
        return new Handle(PostProcessScript.class, PostProcessScriptFactory.pvcsScriptId);
    }
    
    public PostProcessScript restoreStarTeamPopulateDefault()
    throws PersistenceException {
        return restore(PostProcessScriptFactory.starTeampPopScriptId);
    }
    
    public Handle restoreStarTeamPopulateDefaultHandle() {
        return new Handle(PostProcessScript.class, PostProcessScriptFactory.starTeampPopScriptId);
    }

    public String[] getActiveProjectNamesForPostProcessScript(PostProcessScript target)
    throws PersistenceException {
        // Wraps the script in a Handle so both overloads share the id check below.
        return getActiveProjectNamesForPostProcessScript(new Handle(target));
    }

    
    public String[] getActiveProjectNamesForPostProcessScript(Handle target)
    throws PersistenceException {
        // A script that was never stored has no id, so nothing can reference it. An empty array is
        // returned without a query, which lets delete() of an unsaved script pass the usage
        // checks.
        if (target.getId() == null) {
            return new String[0];
        }

        UnitOfWork scope = UnitOfWork.getCurrent();
        // The query is named only by this string and the single Long parameter type, so the
        // compiler does not check it against any method; keep the name and type as they are.
        Delegate delegate = new GenericNonPersistentDelegate(PostProcessScript.class,
                "getActiveProjectNamesForPostProcessScript",
                new Class[] {Long.class},
                target.getId());
        return (String[]) scope.executeDelegate(delegate);
    }

    
    public String[] getActiveLibraryJobNamesForPostProcessScript(PostProcessScript target)
    throws PersistenceException {
        // Same pattern as the project query: wrap in a Handle, then use the id check in the
        // overload below.
        return getActiveLibraryJobNamesForPostProcessScript(new Handle(target));
    }

    
    public String[] getActiveLibraryJobNamesForPostProcessScript(Handle target)
    throws PersistenceException {
        // Unsaved scripts again return an empty array without a query.
        if (target.getId() == null) {
            return new String[0];
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        Delegate delegate = new GenericNonPersistentDelegate(PostProcessScript.class,
                "getActiveLibraryJobNamesForPostProcessScript",
                new Class[] {Long.class},
                target.getId());
        return (String[]) scope.executeDelegate(delegate);
    }
}
