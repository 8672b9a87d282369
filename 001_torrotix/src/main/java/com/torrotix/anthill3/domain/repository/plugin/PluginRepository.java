/*
 * Models a repository whose type and behavior come from a source control plugin, with its settings
 * held in property value groups. The plugin is kept as a transient object and as a persisted
 * handle; the handle cannot change to a different plugin once set, and it is dereferenced lazily
 * after loading. Property value groups are loaded from the factory on first request, unless the
 * repository is new, and cached in an insertion-ordered set. Callers always get a fresh array
 * sorted by sequence. The "repo" group decides trigger support, and deleting the repository
 * deletes each group first.
 */
package com.torrotix.anthill3.domain.repository.plugin;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.plugin.Plugin;
import com.torrotix.anthill3.domain.plugin.SourceControlPlugin;
import com.torrotix.anthill3.domain.plugin.WithPlugin;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.property.PropertyValueGroupFactory;
import com.torrotix.anthill3.domain.property.PropertyValueGroupHolder;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.RepositoryException;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

@XMLSerializableElement(name = "custom-repository")
public class PluginRepository extends Repository implements WithPlugin, PropertyValueGroupHolder {

    // --- class data --------------------------------------------------------
  
    private static final long serialVersionUID = -5186105923922480202L;

    
    // --- instance data -----------------------------------------------------

    /**
     * Non-persistent cache of the property value groups
     */
    transient Set<PropertyValueGroup> propertyValueGroups = null;
    
    /**
     * Transient cache of the plugin; after deserialization or restore it is null until getPlugin
     * rebuilds it from pluginHandle.
     */
    private transient SourceControlPlugin plugin = null;
    
    /**
     * Persisted reference to the plugin; once non-null, only a handle equal to it is accepted by
     * setSourceControlPlugin.
     */
    Handle pluginHandle = null;


    // --- constructors ------------------------------------------------------

    /**
     * Constructor
     */
    public PluginRepository() {
        super();
    }
    
    
    /**
     * Constructor
     */
    protected PluginRepository(boolean isNew) {
        super(isNew);
    }


    // --- accessors/factories -----------------------------------------------
    
    public void setPlugin(Plugin plugin) {
        // The cast throws ClassCastException when the plugin is not a SourceControlPlugin.
        setSourceControlPlugin((SourceControlPlugin) plugin);
    }
    
    
    /**
     * Set the plugin; it can not be changed once set.
     * @param plugin the plugin to set
     */
    public void setSourceControlPlugin(SourceControlPlugin plugin) {
        Handle pluginHandle = Handle.valueOf(plugin);
        // Passing the same plugin again is accepted because the handles compare equal. The check
        // runs before setDirty, so a rejected call leaves the object unchanged.
        if (this.pluginHandle != null && !this.pluginHandle.equals(pluginHandle)) {
            throw new IllegalStateException("Plugin can not be changed once set");
        }
        setDirty();
        this.plugin = plugin;
        this.pluginHandle = pluginHandle;
    }


    /**
     * Get the plugin.
     * @return the plugin
     */
    public SourceControlPlugin getPlugin() {
        // Dereferences only once and keeps the result; with no handle the method returns null.
        if (plugin == null && pluginHandle != null) {
            plugin = (SourceControlPlugin) pluginHandle.dereference();
        }
        return plugin;
    }
    
    public Handle getPluginHandle() {
        return pluginHandle;
    }

    
    /**
     * @return the first property value group of type "repo", or null if there is none
     */
    public PropertyValueGroup getRepoPropertyValueGroup() {
        String type = "repo";
        
        // The array comes back sorted by sequence, so the group returned is the one with the
        // lowest sequence among those of type "repo".
        PropertyValueGroup[] rpvg = getPropertyValueGroupsWithType(type);
        
        if (rpvg.length > 0) {
            return rpvg[0];
        }
        else {
            return null;
        }
    }
    
    protected Set<PropertyValueGroup> getPropertyValueGroupSet() {
        // The cache is built once; after that, addPropertyValueGroup adds straight into it and the
        // factory is not queried again.
        if (this.propertyValueGroups == null) {
            propertyValueGroups = new LinkedHashSet<PropertyValueGroup>();

            // A new repository has nothing stored yet, so its groups come only from
            // addPropertyValueGroup.
            if (!isNew()) {
                try {
                    PropertyValueGroupFactory pvgFactory =
                        PropertyValueGroupFactory.getInstance();
                    Collections.addAll(propertyValueGroups,
                                       pvgFactory.restoreAllForContainer(this));
                }
                catch (PersistenceException e) {
                    // Wraps the checked exception so that the getters built on this method need
                    // not declare it.
                    throw new PersistenceRuntimeException(e);
                }
            }
        }

        return propertyValueGroups;
    }

    /**
     * Get the property value groups for this repository in order.
     * This is a new array, the caller can modify it, but changes will not
     * be persisted.
     */
    public PropertyValueGroup[] getPropertyValueGroups() {
        PropertyValueGroup[] groups =
            getPropertyValueGroupSet().toArray(new PropertyValueGroup[0]);

        // The set keeps insertion order; sorting makes the returned order follow each group's
        // sequence.
        Arrays.sort(groups, PropertyValueGroup.SEQUENCE_COMPARATOR);

        return groups;
    }
    

    public PropertyValueGroup[] getPropertyValueGroupsWithType(String type) {
        Set<PropertyValueGroup> result = new LinkedHashSet<PropertyValueGroup>();

        for (PropertyValueGroup g : getPropertyValueGroups()) {
            // The given type must be non-null, and groups whose type is null never match.
            if (type.equals(g.getType())) {
                result.add(g);
            }
        }

        return result.toArray(new PropertyValueGroup[0]);
    }
    

    public void addPropertyValueGroup(PropertyValueGroup pvg) {
        // Ownership rule: only a group whose container equals this repository may be added.
        if (!this.equals(pvg.getContainer())) {
            throw new IllegalArgumentException(
                "PropertyValueGroup does not belong to this owner");
        }

        // Adding a group that is already present has no effect, because the cache is a set. This
        // changes only the cache and stores nothing.
        getPropertyValueGroupSet().add(pvg);
    }
    
    
    @Override
    public String sanitizeLabel(String label) {
        String result = null;

        if (label != null) {
            char[] labelChars = label.toCharArray();
            
            // first turn all unsafe chars to underscores
            for (int i = 0; i < labelChars.length; i++) {
                // Letters, digits, '-' and '_' are kept and everything else becomes '_'. For
                // example, "1.0 beta" becomes "1_0_beta".
                char labelChar = labelChars[i];
                if (Character.isLetterOrDigit(labelChar)
                    || labelChar == '-' || labelChar == '_') {
                    continue;
                }
                labelChars[i] = '_';
            }
            
            // A label that is empty or starts with a non-letter gets a "v" prefix, so "1_0_beta"
            // becomes "v1_0_beta" and "" becomes "v".
            if (labelChars.length > 0 && Character.isLetter(labelChars[0])) {
                result = String.valueOf(labelChars);
            }
            else {
                result = "v" + String.valueOf(labelChars);
            }
        }

        return result;
    }

        
    /**
     * {@inheritDoc}
     * @see com.torrotix.anthill3.domain.repository.Repository#getTypeName()
     */
    @Override
    public String getTypeName() {
        // The type name is the plugin's name, reached through the lazy lookup in getPlugin.
        return getPlugin().getName();
    }


    /**
     * {@inheritDoc}
     * @see com.torrotix.anthill3.domain.repository.Repository#getUserEmail(java.lang.String)
     */
    @Override
    public String getUserEmail(String userName)
    throws RepositoryException {
        // Returns null for every user name.
        return null;
    }


    /**
     * {@inheritDoc}
     * @see com.torrotix.anthill3.domain.persistent.Persistent#getMaterializedReferenceArray()
     */
    @Override
    public Persistent[] getMaterializedReferenceArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        // Reports only groups already in the cache; if the cache was never built, no groups are
        // added.
        helper.addIfNotNull(this.propertyValueGroups);
        return helper.getArray();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void delete() throws UnableToDeleteException {
        // Loads the groups from the factory if they are not cached yet, so stored groups are
        // deleted even if they were never read. They are deleted before the repository itself.
        for (PropertyValueGroup pvg : getPropertyValueGroups()) {
            pvg.delete();
        }
        
        super.delete();
    }
    
    public boolean supportsRepositoryTrigger() {
        PropertyValueGroup repoGroup = getRepoPropertyValueGroup();
        // True only when a "repo" group exists and holds a "trigger" property value.
        return repoGroup != null && repoGroup.hasPropertyValue("trigger");
    }
}
