/*
 * Holds a source configuration backed by a PluginRepository. Its settings are kept in property
 * value groups owned by the config, plus an optional work-directory script referenced by handle.
 * Groups are lazily restored into an insertion-ordered set, but every group array returned is
 * sorted by seq. addPropertyValueGroup numbers a new group by the set's size, and
 * deletePropertyValueGroup closes the gap it leaves. Duplication copies the superclass attributes,
 * the work-dir script reference and a fresh copy of each group. getRepositoryArray resolves the
 * repositories named by the "repo" property of the "source" groups.
 */
package com.torrotix.anthill3.domain.source.plugin;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.property.PropertyValueGroupFactory;
import com.torrotix.anthill3.domain.property.PropertyValueGroupHolder;
import com.torrotix.anthill3.domain.repository.plugin.PluginRepository;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

@XMLSerializableElement(name="source-config")
public class PluginSourceConfig
extends SourceConfig<PluginRepository> 
implements WithWorkDirScript,
            PropertyValueGroupHolder {
    private static final long serialVersionUID = 2420647435751648256L;

    private static final Logger log = Logger.getLogger(PluginSourceConfig.class);
    
    /**
     * Cached object for workDirConfigHandle. Only the handle survives Java serialization, and
     * getWorkDirScript() dereferences it again when the cache is null.
     */
    private transient WorkDirScript workDirConfig = null;
    protected Handle workDirConfigHandle = null;

    public PluginSourceConfig() {
    }

    protected PluginSourceConfig(boolean isNew) {
        super(isNew);
    }

    
    @Override
    protected Handle getProjectHandle() {
        return this.projectHandle;
    }
    
    
    /**
     * Marks the config dirty before storing the handle, even when the new handle equals the
     * current one.
     */
    protected void setProjectHandle(Handle handle) {
        setDirty(); 
        this.projectHandle = handle;
    }

    public void setWorkDirScript(WorkDirScript workDirConfig) {
        Handle workDirConfigHandle = Handle.valueOf(workDirConfig);

        // Change is detected by comparing handles: if the new handle equals the stored one,
        // neither the cached object nor the dirty flag changes.
        if (!ObjectUtil.isEqual(this.workDirConfigHandle, workDirConfigHandle)) {
            setDirty();
            this.workDirConfig = workDirConfig;
            this.workDirConfigHandle = workDirConfigHandle;
        }
    }
    
    public WorkDirScript getWorkDirScript() {
        // The handle is dereferenced only when no object is cached, for example after
        // deserialization. With a null handle the result is null.
        if (this.workDirConfig == null && this.workDirConfigHandle != null) {
            this.workDirConfig = (WorkDirScript) this.workDirConfigHandle.dereference();
        }

        return this.workDirConfig;
    }
    

    public PropertyValueGroup[] getSourcePropertyValueGroups() {
        return getPropertyValueGroupsWithType("source");
    }

    protected Set<PropertyValueGroup> getPropertyValueGroupSet() {
        if (propertyValueGroups == null) {
            propertyValueGroups = new LinkedHashSet<PropertyValueGroup>();

            if (!this.isNew()) {
                try {
                    PropertyValueGroupFactory factory = PropertyValueGroupFactory.getInstance();
                    Collections.addAll(propertyValueGroups, factory.restoreAllForContainer(this));
                } catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }

        return propertyValueGroups;
    }
    
    public PropertyValueGroup[] getPropertyValueGroups() {
        PropertyValueGroup[] groups = getPropertyValueGroupSet().toArray(new PropertyValueGroup[0]);
        // Sorting by SEQUENCE_COMPARATOR makes the array follow seq values rather than set
        // insertion order.
        Arrays.sort(groups, PropertyValueGroup.SEQUENCE_COMPARATOR);
        return groups;
    }
    
    public PropertyValueGroup[] getPropertyValueGroupsWithType(String type) {
        Set<PropertyValueGroup> result = new LinkedHashSet<PropertyValueGroup>();
        for (PropertyValueGroup group : getPropertyValueGroups()) {
            // type must not be null here, since equals is called on it. Groups with a null type
            // never match.
            if (type.equals(group.getType())) {
                result.add(group);
            }
        }
        return result.toArray(new PropertyValueGroup[0]);
    }

    
    
    public void addPropertyValueGroup(PropertyValueGroup pvg) {
        if (!this.equals(pvg.getContainer())) {
            throw new IllegalArgumentException("PropertyValueGroup does not belong to this owner");
        }
        boolean changed = getPropertyValueGroupSet().add(pvg);
        if (changed) {
            // Rejects groups whose container is not this config. A group already in the set is
            // left as it is. A new one gets seq equal to its last index, so adding to a set of 3
            // groups gives it seq 3.
            pvg.setSeq(getPropertyValueGroupSet().size() - 1);
        }
    }
    
    
    
    public void deletePropertyValueGroup(PropertyValueGroup propertyValueGroup) {
        if (!this.equals(propertyValueGroup.getContainer())) {
            throw new IllegalArgumentException("PropertyValueGroup does not belong to this owner");
        }
        
        int oldIndex = propertyValueGroup.getSeq();
        propertyValueGroup.delete();
        getPropertyValueGroupSet().remove(propertyValueGroup);

        // Cleanup seq values
        for (PropertyValueGroup pvg :getPropertyValueGroups()) {
            int seq = pvg.getSeq();
            if (seq > oldIndex) {
                // Every group above the removed one moves down by one, so deleting seq 1 from seqs
                // 0, 1, 2, 3 leaves 0, 1, 2.
                pvg.setSeq(seq - 1);
            }
        }
    }
    


    transient Set<PropertyValueGroup> propertyValueGroups = null;
    

    protected void duplicatePropertyValueGroups(PluginSourceConfig target) {
        // ensure target is empty
        if (target.getPropertyValueGroups().length > 0) {
            // Refusing a non-empty target means the copies are added in this config's set order,
            // not seq order, and addPropertyValueGroup renumbers them 0, 1, 2 in that order.
            throw new IllegalArgumentException("Target PluginSourceConfig already has PropertyValueGroups");
        }
        
        // add a duplicate copy of each of this config's propValueGroups to the target
        for (PropertyValueGroup pvg : this.getPropertyValueGroupSet()) {
            PropertyValueGroup pvgDupe = pvg.duplicateForContainer(target);
            // The copy must report target as its container, or addPropertyValueGroup throws
            // IllegalArgumentException.
            target.addPropertyValueGroup(pvgDupe);
        }
    }
    
    
    //**********************************************************************************************
    // BASE STUFF
    //**********************************************************************************************
    @Override
    public PluginSourceConfig duplicate() {
        PluginSourceConfig dupe = new PluginSourceConfig();
        copyCommonAttributes(dupe);
        return dupe;
    }
    
    @Override
    protected void copyCommonAttributes(SourceConfig target) {
        // The cast requires a PluginSourceConfig target; any other SourceConfig raises
        // ClassCastException.
        PluginSourceConfig pluginTarget = (PluginSourceConfig) target;
        super.copyCommonAttributes(pluginTarget);
        // Only the reference is passed on, so both configs share the same WorkDirScript object.
        pluginTarget.setWorkDirScript(getWorkDirScript());
        
        // Duplicate all the properties
        duplicatePropertyValueGroups(pluginTarget);
    }

    @Override
    public Class<? extends PluginSourceConfig> getSourceConfigType() {
        return PluginSourceConfig.class;
    }
    
    
    @Override
    public Persistent[] getMaterializedReferenceArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getMaterializedReferenceArray());
        // Read directly, so no restore starts; groups that were never loaded are simply absent
        // from the list.
        helper.addIfNotNull(propertyValueGroups);
        return helper.getArray();
    }


    /**
     * Delete this source config and its property value groups
     */
    @Override
    public void delete() {
        // delete property value groups
        for (PropertyValueGroup pvg : getPropertyValueGroups()) {
            pvg.delete();
        }
        
        super.delete();
    }
 
    
    /**
     * Collects the distinct repositories referenced by the "source" groups. Each non-blank "repo"
     * value is parsed as the id of another property value group, and that group's container is
     * cast to PluginRepository. The HashSet removes duplicates, so two modules pointing at the
     * same repository yield one entry, and the array order is not defined.
     */
    public PluginRepository[] getRepositoryArray() {
        Set<PluginRepository> resultSet = new HashSet<PluginRepository>();
        
        for (PropertyValueGroup module : getSourcePropertyValueGroups()) {
            if (module.hasPropertyValue("repo")) {
                String repoPvgId = module.getPropertyValue("repo").getValue();
                if (repoPvgId != null && repoPvgId.trim().length() > 0) {
                    try {
                        // A NumberFormatException from a non-numeric id, or a ClassCastException
                        // when the container is not a PluginRepository, ends up in the catch below
                        // for that module only.
                        PropertyValueGroup repoGroup = PropertyValueGroupFactory.getInstance().restore(Long.parseLong(repoPvgId));
                        resultSet.add((PluginRepository)repoGroup.getContainer());
                    }
                    catch (Exception e) {
                        // bad data in the property value groups is logged and skipped
                        log.error("Invalid repository found for source config " + getName() + " in project " + (getProject() == null ? "null" : getProject().getName()), e);
                    }
                }
            }
        }
        
        return resultSet.toArray(new PluginRepository[resultSet.size()]);
    }



}
