/*
 * Stamping strategy whose current value lives in a Pickle and whose update rule comes from its
 * template's PickleUpdater. The pickle and the template are each held as a Handle plus a cached
 * object resolved on first access. store persists a new pickle before the strategy itself.
 * duplicate gives the copy its own Pickle with the same value and the same template handle.
 */
package com.torrotix.anthill3.domain.stamp.pickle;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.pickle.Pickle;
import com.torrotix.anthill3.domain.pickle.PickleUpdater;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.stamp.StampingStrategy;

public class PickleStampingStrategy
extends StampingStrategy
implements LifecycleStoreRestore {
    private static final long serialVersionUID = 5618027409096745491L;

    /**
     * Cached pickle; getPickle fills it from pickleHandle, and postRestore clears it.
     */
    private Pickle pickle = null;
    protected Handle pickleHandle = null;
    
    /**
     * Constructor
     * @param inProject 
     * @param inTemplate 
     * @param inName 
     */
    public PickleStampingStrategy(Project inProject,
            PickleStampingStrategyTemplate inTemplate, 
            String inName) {
        super(inProject, inName);
        // Setting both the cache and the handle lets getTemplate return the template without
        // dereferencing it.
        this.template = inTemplate;
        this.templateHandle = new Handle(inTemplate);
    }
    
    /**
     * Constructor
     * @param inIsNew 
     */
    public PickleStampingStrategy(boolean inIsNew) {
        super(inIsNew);
    }
    
    /**
     * Constructor
     */
    public PickleStampingStrategy() {
        super();
    }
    
    
    // *************************************************************************
    // * Object accessors
    // *************************************************************************
    public void setPickle(Pickle inPickle) {
    	setDirty();
        // Passing null clears the handle, so a later getPickle returns null rather than
        // dereferencing anything.
        if (inPickle == null) {
            pickleHandle = null;
        }
        else {
            pickleHandle = new Handle(inPickle);
        }
        
        pickle = inPickle;
    }
    
    public Pickle getPickle() {
        if (pickle == null && pickleHandle != null) {
            pickle = (Pickle)pickleHandle.dereference();
        }
        
        return pickle;
    }
    
    public Handle getPickleHandle() {
        return pickleHandle;
    }
    
    public PickleStampingStrategyTemplate getTemplate() {
        // The inherited field is typed StampingStrategyTemplate, so this cast, and the one on
        // return, throw a ClassCastException if the handle points to any other template class.
        if (template == null && templateHandle != null) {
            template = (PickleStampingStrategyTemplate)
                templateHandle.dereference();
        }
        
        return (PickleStampingStrategyTemplate) template;
    }
    
    /**
     * Returns null when there is no template. Otherwise every strategy that shares a template also
     * shares its single updater object.
     */
    public PickleUpdater getPickleUpdater() {
        PickleUpdater result = null;
        PickleStampingStrategyTemplate template = getTemplate();
        if (template != null) {
            result = template.getPickleUpdater();
        }
        return result;
    }

    protected Handle getTemplateHandle() {
    	return templateHandle;
    }
    
    // *************************************************************************
    // * Persistent
    // *************************************************************************
    public Persistent[] getMaterializedReferenceArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        // Only a pickle that is already cached is listed; one that is still unresolved behind
        // pickleHandle is not.
        helper.addIfNotNull(pickle);
        
        return helper.getArray();
    }

    
    public void preStore() {
    }

    public void postRestore() {
    	// The superclass clears the cached project first, then the pickle cache is dropped.
    	// postStore is not overridden, so the pickle stays cached after a store.
    	super.postRestore();
        pickle = null;
    }

    public void store() {
        // A pickle that is new is stored before the strategy. A pickle that already exists is left
        // alone even if it has changed.
        if ((pickle != null) && (pickle.isNew())) {
            pickle.store();
        }
        
        super.store();
    }

    public StampingStrategy duplicate() {
        PickleStampingStrategy dupe = new PickleStampingStrategy();
        Pickle pickle = getPickle();

        if (pickle != null) {
            // The copy gets a new Pickle with the same value, so later updates to one strategy's
            // value do not touch the other's.
            Pickle dupePickle =
                new Pickle(pickle.getValue());
            dupe.setPickle(dupePickle);
        }

        // copyCommonAttributes also copies templateHandle, so the duplicate keeps the same updater
        // through the same template.
        copyCommonAttributes(dupe);
        
        return dupe;
    }
}
