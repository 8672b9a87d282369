/*
 * Groups artifact sets under a name and description, loading its member sets lazily and cascading
 * store and delete to them. The member list stays null until first needed; initArtifactSetSet()
 * then fills it, staying empty for a new group and otherwise loading through ArtifactSetFactory.
 * Every accessor and mutator goes through that initializer, so callers need no ordering. Adding a
 * set also sets the set's back-reference, and removing a set deletes it.
 */
package com.torrotix.anthill3.domain.artifacts;

import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModelFactory;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ArtifactSetGroup
        extends AbstractPersistent {
    
    private final static long serialVersionUID = 1448342022664013349l;
    
    private final static Logger log = Logger.getLogger(ArtifactSetGroup.class);
    
    private String name = null;
    private String description = null;
    
    /**
     * Null means not yet loaded; once filled it is never reloaded, so sets persisted elsewhere
     * after the first access are not seen by this instance.
     */
    private List<ArtifactSet> artifactSetList = null;
    
    public ArtifactSetGroup() {
        super();
    }
    
    public ArtifactSetGroup(boolean isNew) {
        super(isNew);
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        setDirty();
        this.name = name;
    }
    
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }
    
    protected void initArtifactSetSet() {
        if (this.artifactSetList == null) {
            List<ArtifactSet> list = new ArrayList<ArtifactSet>();
            
            // A new group has nothing stored to query, so it starts with an empty list; otherwise
            // the factory returns the sets sorted by name, and null entries are dropped.
            if (!isNew()) {
                try {
                    ArtifactSet[] sets = ArtifactSetFactory.getInstance()
                            .restoreAllForArtifactSetGroup(this);
                    
                    for (ArtifactSet s : sets) {
                        if (s != null) {
                            list.add(s);
                        }
                    }
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
            
            this.artifactSetList = list;
        }
    }
    
    public void addArtifactSet(ArtifactSet artifactSet) {
        // Null is ignored silently, so the list never holds null entries.
        if (artifactSet == null) {
            return;
        }
        
        initArtifactSetSet();
        
        // contains() uses equals(), so adding a set that is already present does not mark the
        // group dirty and does not add a duplicate.
        if (!this.artifactSetList.contains(artifactSet)) {
            setDirty();
            this.artifactSetList.add(artifactSet);
            // Keeps the set's handle pointing at this group so the link survives once the set is
            // stored.
            artifactSet.setArtifactSetGroup(this);
        }
    }
    
    public void removeArtifactSet(ArtifactSet artifactSet) {
        if (artifactSet == null) {
            return;
        }
        
        initArtifactSetSet();
        
        if (this.artifactSetList.contains(artifactSet)) {
            setDirty();
            this.artifactSetList.remove(artifactSet);
            // Removal also deletes the set, which goes through ArtifactSet.delete() and throws
            // UnableToDeleteException if the set is still in use.
            artifactSet.delete();
        }
    }
    
    public ArtifactSet[] getArtifactSetArray() {
        ArtifactSet[] result = null;
        
        initArtifactSetSet();
        
        // Returns a new array on each call, so callers may sort or change it without affecting the
        // internal list.
        result = this.artifactSetList.toArray(new ArtifactSet[this.artifactSetList.size()]);
        
        return result;
    }
    
    public ArtifactSet[] getArtifactSetArraySortedByName() {
        ArtifactSet[] result = getArtifactSetArray();
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    public ArtifactSet getArtifactSet(Long id) {
        ArtifactSet result = null;
        
        if (id == null) {
            return result;
        }
        
        ArtifactSet[] sets = getArtifactSetArray();
        for (ArtifactSet s : sets) {
            // Unsaved sets have a null id, and id.equals(null) is false, so they are never found
            // by id.
            Long i = s.getId();
            if (id.equals(i)) {
                result = s;
                break;
            }
        }
        
        return result;
    }
    
    public ArtifactSet getArtifactSet(String name) {
        ArtifactSet result = null;
        
        if (name == null) {
            return result;
        }
        
        ArtifactSet[] sets = getArtifactSetArray();
        for (ArtifactSet s : sets) {
            if (s != null) {
                String n = s.getName();
                if (name.equals(n)) {
                    result = s;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Return the artifact set names.
     * 
     * @return Return the artifact set names.
     */
    public String [] getArtifactSetNames() {
        // The HashSet merges duplicate names, so the result can be shorter than the set count and
        // has no defined order.
        Set<String> configNameSet = new HashSet<String>();
        
        ArtifactSet[] sets = getArtifactSetArray();
        for (ArtifactSet s : sets) {
            String n = s.getName();
            configNameSet.add(n);
        }
        
        return configNameSet.toArray(new String[0]);
    }
    
    public LifeCycleModel getLifeCycleModel() {
        try {
            // Not cached; each call queries the factory again.
            return LifeCycleModelFactory.getInstance().restoreForArtifactSetGroup(this);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    @Override
    public void store() {
        // The group is stored before its sets, and the loop also stores sets added since loading,
        // which lets a new ArtifactSet create its security Resource.
        super.store();
        
        ArtifactSet[] sets = getArtifactSetArray();
        for (ArtifactSet s : sets) {
            s.store();
        }
    }
    
    @Override
    public void delete() throws UnableToDeleteException {
        ArtifactSet[] sets = getArtifactSetArray();
        // Each member set is deleted before the group; if one is in use, its exception stops the
        // loop and the group is not deleted.
        for (ArtifactSet s : sets) {
            s.delete();
        }
        
        super.delete();
    }
    
    @Override
    public Persistent[] getMaterializedReferenceArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        
        // Passes the list only if it has been loaded; an unloaded group reports no materialized
        // references.
        helper.addIfNotNull(this.artifactSetList);
        
        return helper.getArray();
    }
}
