/*
 * Stamping strategy made of an ordered list of child strategies together with shared script
 * metadata. store first persists any children that are new and then the composite itself.
 * duplicate copies the whole tree by calling duplicate on each child and copying the script
 * reference and the common fields.
 */
package com.torrotix.anthill3.domain.stamp.composite;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.stamp.StampingStrategy;
import com.torrotix.scripting.ScriptMetaData;

import java.util.ArrayList;
import java.util.List;

public class CompositeStampingStrategy
extends StampingStrategy {
    private static final long serialVersionUID = 5618027409096745491L;

    /**
     * Raw list that keeps insertion order and allows the same child more than once.
     */
    private List childList = new ArrayList();
    private ScriptMetaData script = null;

    public CompositeStampingStrategy(Project inProject, String inName) {
        super(inProject, inName);
    }
    
    /**
     * Constructor
     * @param inIsNew 
     */
    public CompositeStampingStrategy(boolean inIsNew) {
        super(inIsNew);
    }
    
    /**
     * Constructor
     */
    public CompositeStampingStrategy() {
        super();
    }
    
    
    
    // 
    //
    //  Object accessors
    //
    //
    public void addChild(StampingStrategy inChild) {
    	setDirty();
        childList.add(inChild);
    }
    
    
    public void removeChild(StampingStrategy inChild) {
    	setDirty();
        // List.remove(Object) drops only the first equal entry and does nothing when the child is
        // absent, but the object is marked dirty in either case.
        childList.remove(inChild);
    }
    
    
    /**
     * Returns a new array snapshot, so changing that array leaves childList unchanged.
     */
    public StampingStrategy[] getChildArray() {
        StampingStrategy[] result = new StampingStrategy[childList.size()];
        childList.toArray(result);
        return result;
    }
    
    
    public void setScriptMetaData(ScriptMetaData script) {
    	setDirty();
        this.script = script;
    }
    
    
    public ScriptMetaData getScriptMetaData() {
        return  script;
    }
    
    protected Handle getProjectHandle() {
    	return this.projectHandle;
    }

    
    // 
    //
    //  Persistent
    //
    public Persistent[] getMaterializedReferenceArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(childList);
        
        return helper.getArray();
    }

    
    public void store() {
    	StampingStrategy[] childArray = getChildArray();
    	// Only children that are new are stored here, and they are stored before super.store.
    	// Children that already exist are not stored by this method even if they have changed.
    	for (int i = 0; i < childArray.length; ++i) {
    		if (childArray[i].isNew()) {
    			childArray[i].store();
    		}
    	}
    	
    	super.store();
    }
    
    
    public StampingStrategy duplicate() {
        CompositeStampingStrategy dupe = new CompositeStampingStrategy();
        // The duplicate shares the same ScriptMetaData object rather than receiving a copy of it.
        dupe.setScriptMetaData(getScriptMetaData());

        StampingStrategy[] children = getChildArray();
        for (int i = 0; i < children.length; ++i) {
            // Each child is duplicated recursively, so nested composites are copied to any depth.
            dupe.addChild(children[i].duplicate());
        }

        copyCommonAttributes(dupe);
        
        return dupe;
    }
}
