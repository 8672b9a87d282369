/*
 * A persistent step type of a plugin, holding its name, description, StepTypeType, tags, command
 * and environment arguments, and a post-processing script. Its property definitions and validation
 * script live in its own PluginPropertyDefinitionGroup, which also links it back to its plugin.
 * The group and the script are each kept as a Handle plus an object that is dereferenced from the
 * handle on first access. Setters mark the object dirty only on a real change, and store and
 * delete pass along to the group.
 */
package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.script.PostProcessScript;
import com.torrotix.anthill3.domain.script.PostProcessScriptFactory;
import com.torrotix.command.plugin.PluginArgument;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.persistence.collections.PersistentSet;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class StepType extends AbstractPersistent implements Serializable, Named {
    private static final long serialVersionUID = 1L;
    
    String name = null; 
    String description = null; 
    StepTypeType type = null;
    PersistentSet<String> tags = new PersistentHashSet<String>();
    
    PersistentList<PluginArgument> commandArgs = new PersistentArrayList<PluginArgument>();
    PersistentMap<String, PluginArgument> envArgs = new PersistentHashMap<String, PluginArgument>();
    /**
     * The handle and the group object form a pair: when propertyGroup is null,
     * getPropertyDefinitionGroup fills it in from this handle.
     */
    Handle propertyGroupHandle = null;
    PluginPropertyDefinitionGroup propertyGroup = null;
    /**
     * Starts as the default handle from PostProcessScriptFactory. The script object is transient,
     * so after Java deserialization it is null again and is reloaded from this handle.
     */
    Handle postProcessScriptHandle = PostProcessScriptFactory.getInstance().restoreDefaultHandle();
    private transient PostProcessScript postProcessScript = null;
    
    /**
     * Creates a group typed "step-type" that is bound to the plugin and records its handle.
     * getPlugin later reaches the plugin through this group.
     */
    public StepType(Plugin plugin) {
        super();
        propertyGroup = new PluginPropertyDefinitionGroup(plugin);
        propertyGroup.setGroupType("step-type");
        propertyGroupHandle = Handle.valueOf(propertyGroup);
    }

    /**
     * Constructor for restoring persisted step type objects
     */
    protected StepType(boolean isNew) {
        // No group is created here, so propertyGroup stays null until getPropertyDefinitionGroup
        // dereferences propertyGroupHandle.
        super(isNew);
    }

    /**
     * Throws NullPointerException if neither the group nor its handle is set.
     */
    public Plugin getPlugin() {
        return getPropertyDefinitionGroup().getPlugin();
    }
    
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Only a real change marks the object dirty, so setting the same name again leaves it
        // clean.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }
    
    public String getDescription() {
        return description;
    }

    protected void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
        
        // The description is copied to the group on every call, even when it did not change here,
        // so the group's description always follows the step type's.
        getPropertyDefinitionGroup().setDescription(description);
    }
    
    public String[] getTags() {
        // Returns an array rather than the live set, so callers cannot change the tags through it.
        return tags.toArray(new String[0]);
    }
    
    protected PersistentSet<String> getTagsSet() {
        return tags;
    }
    
    protected void setTags(String[] tags) {
        List<String> newTags = Arrays.asList(tags);
        // The whole array is checked before the set is touched, so one bad tag leaves the tags
        // unchanged. Each tag may hold only word characters, dots, spaces and slashes. For
        // example, "build/qa 1.0" passes and "a-b" fails on the hyphen; an empty tag also passes.
        Pattern p = Pattern.compile("[\\w. /]*");
        for (int i = 0; i < tags.length; i++) {
            if (!p.matcher(tags[i]).matches()) {
                throw new IllegalArgumentException("Valid tagnames may only include " +
                        "alphanumeric and space characters as well _ . and /");
            }
        }
        boolean changed = false;
        // retainAll removes tags that are absent from the new array and addAll adds the missing
        // ones, so the set ends up holding exactly the array's distinct values. For example, {a,b}
        // with [b,c] drops a and adds c, which marks the object dirty; [b,a] changes nothing.
        changed |=this.tags.retainAll(newTags);
        changed |= this.tags.addAll(newTags);
        if (changed) {
            setDirty();
        }
    }

    public StepTypeType getType() {
        return type;
    }

    public void setType(StepTypeType type) {
        if (!ObjectUtil.isEqual(this.type, type)) {
            setDirty();
            this.type = type;
        }
    }

    public PostProcessScript getPostProcessScript() {
        // Dereferences the handle only once and caches the result in the transient field. A null
        // handle yields null.
        if (this.postProcessScript == null
            && this.postProcessScriptHandle != null) {

            this.postProcessScript = (PostProcessScript)
                        postProcessScriptHandle.dereference();
        }

        return postProcessScript;
    }

    protected void setPostProcessScript(
            PostProcessScript postProcessScript)
                throws PatternSyntaxException {
        // Compares handles rather than objects, so a different instance with an equal handle
        // counts as no change and the cached script is kept.
        Handle postProcessScriptHandle =
            Handle.valueOf(postProcessScript);

        if (!ObjectUtil.isEqual(postProcessScriptHandle,
                            this.postProcessScriptHandle)) {
            setDirty();

            this.postProcessScript = postProcessScript;
            this.postProcessScriptHandle = postProcessScriptHandle;
        }
    }

    protected void setPostProcessScript(
            Handle postProcessScriptHandle)
                throws PatternSyntaxException {
        if (!ObjectUtil.isEqual(postProcessScriptHandle,
                                this.postProcessScriptHandle)) {
            setDirty();

            // Clears the cached script so that the next getPostProcessScript dereferences the new
            // handle.
            this.postProcessScript = null;
            this.postProcessScriptHandle = postProcessScriptHandle;
        }
    }
    
    public List<PluginArgument> getCommandArgs() {
        // A read-only view of the live list; changes go through setCommandArgs.
        return Collections.unmodifiableList(commandArgs);
    }
    
    protected void setCommandArgs(List<PluginArgument> commandArgs) {
        // Replaces the contents of the existing persistent list in place, and only when the lists
        // differ by equals.
        if (!this.commandArgs.equals(commandArgs)) {
            setDirty();
            this.commandArgs.clear();
            this.commandArgs.addAll(commandArgs);
        }
    }
    
    public Map<String, PluginArgument> getEnvArgs() {
        return Collections.unmodifiableMap(envArgs);
    }
    
    protected void setEnvArgs(Map<String, PluginArgument> envArgs) {
        // Like setCommandArgs: an equal map changes nothing, and otherwise the existing persistent
        // map is refilled.
        if (!this.envArgs.equals(envArgs)) {
            setDirty();
            this.envArgs.clear();
            this.envArgs.putAll(envArgs);
        }
    }
    
    public PluginPropertyDefinitionGroup getPropertyDefinitionGroup() {
        if (propertyGroup == null 
                && propertyGroupHandle != null) {
            propertyGroup = (PluginPropertyDefinitionGroup) 
                        propertyGroupHandle.dereference();
        }
        
        return propertyGroup;
    }
    
    /**
     * All property definition access delegates to the group, which is dereferenced on first use.
     */
    protected PersistentList<PluginPropertyDefinition> getPropertyDefinitionsList() {
        return getPropertyDefinitionGroup().getPropertyDefinitionsList();
    }
    
    public PluginPropertyDefinition[] getPropertyDefinitions()  {
        return getPropertyDefinitionGroup().getPropertyDefinitions();
    }
    
    protected void addPropertyDefinition(PluginPropertyDefinition 
            propertyDefinition) {
        // Delegates to the indexed overload with Integer.MAX_VALUE as the position; the group
        // decides where that places the definition.
        addPropertyDefinition(Integer.MAX_VALUE, propertyDefinition);
    }
    
    protected void addPropertyDefinition(int index, 
            PluginPropertyDefinition propertyDefinition) {
        getPropertyDefinitionGroup()
            .addPropertyDefinition(index, propertyDefinition);
    }
    
    protected void removePropertyDefinition(PluginPropertyDefinition 
            propertyDefinition) {
        getPropertyDefinitionGroup()
            .removePropertyDefinition(propertyDefinition);
    }

    /**
     * The validation script and its language are held only by the property definition group, not
     * on the step type itself.
     */
    public String getValidationScriptLanguage() {
        return getPropertyDefinitionGroup().getValidationScriptLanguage();
    }

    public void setValidationScriptLanguage(String validationScript) {
        getPropertyDefinitionGroup().setValidationScriptLanguage(validationScript);
    }

    public String getValidationScript() {
        return getPropertyDefinitionGroup().getValidationScript();
    }

    public void setValidationScript(String validationScript) {
        getPropertyDefinitionGroup().setValidationScript(validationScript);
    }
    
    /*
     * @see com.torrotix.anthill3.domain.persistent.AbstractPersistent#store()
     */
    @Override
    public void store() {
        // The group is stored first, and only if it has already been created or loaded; an
        // unloaded group is not dereferenced just to store it.
        if (propertyGroup != null) {
            propertyGroup.store();
        }
        
        super.store();
    }
    
    /*
     * @see com.torrotix.anthill3.domain.persistent.AbstractPersistent#delete()
     */
    @Override
    public void delete() {
        // Deletes the step type first and then its group, dereferencing the handle if needed, so
        // the group is deleted even when it was never loaded.
        super.delete();
        
        PluginPropertyDefinitionGroup group = getPropertyDefinitionGroup();
        if (group != null) {
            group.delete();
        }
    }
}
