/*
 * Builds a chain of property and step-type migrations from a plugin's current definition and then
 * applies it to the plugin's stored property value groups. The chain is extended either from the
 * target plugin descriptor, when the version is unchanged, or from a list of per-version migration
 * files. The constructor seeds one PropertyGroupMigration per group type and one StepTypeMigration
 * per existing step type, then layers each upgrade onto them. applyToConfiguration restores stored
 * groups through PropertyValueGroupFactory, migrates and validates each one, and records those
 * that fail validation. The getBroken queries read that record, so they work only after
 * applyToConfiguration has completed.
 */
package com.torrotix.anthill3.domain.plugin.upgrade;

import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.plugin.IntegrationPlugin;
import com.torrotix.anthill3.domain.plugin.Plugin;
import com.torrotix.anthill3.domain.plugin.PluginPropertyDefinitionGroup;
import com.torrotix.anthill3.domain.plugin.PropertyPlugin;
import com.torrotix.anthill3.domain.plugin.SourceControlPlugin;
import com.torrotix.anthill3.domain.plugin.StepType;
import com.torrotix.anthill3.domain.plugin.StepTypeStepConfig;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.BuildProfileFactory;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.property.PropertyValueGroupFactory;
import com.torrotix.anthill3.domain.property.PropertyValueGroupHolder;
import com.torrotix.anthill3.domain.property.PropertyValueGroupValidator;
import com.torrotix.anthill3.domain.repository.plugin.PluginRepository;
import com.torrotix.anthill3.domain.source.plugin.PluginSourceConfig;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.XPathUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

/**
 *  Creates a blueprint for an upgrading existing
 *  instances of a plugin to a new version.
 */
public class PluginMigrationStrategy {

    /**
     * Key is a group type.
     */
    private final Map<String, PropertyGroupMigration> propertyGroupMigrations =
        createHashMap();
    
    /**
     * Key is the original name of a step type.
     */
    private final Map<String, StepTypeMigration> stepTypeMigrations =
        createHashMap();

    /**
     * Version stored on the plugin before the upgrade; migration files whose to-version is at or
     * below it are skipped.
     */
    private final int oldPluginVersion;
    /**
     * Read from the descriptor's version element; equal to the old version means a patch upgrade,
     * and migration files above it are skipped.
     */
    private final int targetPluginVersion;
    
    /**
     * Groups that failed validation after migration; stays null until applyToConfiguration
     * completes, which assertApplyInvoked relies on.
     */
    private Set<PropertyValueGroup> brokenGroups = null;

    /**
     * Order matters here: both upgrade paths only update group types and step types already in the
     * maps, so the maps are seeded from the plugin first.
     */
    public PluginMigrationStrategy(Plugin plugin,
        Element targetPluginDescriptor, List<PluginMigrationXML> migrations) {
        oldPluginVersion = plugin.getPluginVersion();
        // The version text must parse as an integer, otherwise Integer.valueOf throws
        // NumberFormatException.
        targetPluginVersion = Integer.valueOf(DOMUtils.getFirstChildText(
            targetPluginDescriptor, "version"));

        // Seeds the maps from the plugin as it is now, so every later migration starts from the
        // current property names and step-type names.
        initialPluginDefinition(new PluginMigrationXML(plugin));

        // With equal versions no migration file applies, and the target property names are read
        // straight from the descriptor instead.
        if (isPatchUpgrade()) {
            try {
                incorperatePatchUpdate(targetPluginDescriptor);
            }
            catch (XPathExpressionException e) {
                // The XPath failure is rethrown unchecked, so the constructor declares no checked
                // exception.
                throw new RuntimeException(e);
            }
        }
        else {
            // Migrations are layered in the order the list gives them; nothing here sorts them.
            for (PluginMigrationXML pluginMigration : migrations) {
                // Keeps only files with old < to-version <= target; for example old 3 and target 5
                // apply the files for 4 and 5 and skip those for 3 and 6.
                if (pluginMigration.getToVersion() < oldPluginVersion
                        || pluginMigration.getToVersion() == oldPluginVersion
                        || pluginMigration.getToVersion() > targetPluginVersion
                ) {
                    continue;
                } 
                incorporateVersionedUpgrade(pluginMigration);
            }
        }
    }

    public boolean isPatchUpgrade() {
        return oldPluginVersion == targetPluginVersion;
    }

    /**
     * Returns null for a group type that the plugin's current definition did not have.
     */
    public PropertyGroupMigration getPropertyGroupMigration(String groupType) {
        return this.propertyGroupMigrations.get(groupType);
    }
    
    /**
     * Keyed by the step type's name before the upgrade; the value is null when an upgrade step
     * dropped that step type, and the result is also null for an unknown name.
     */
    public StepTypeMigration getStepTypeMigration(String originalStepTypeName) {
        return this.stepTypeMigrations.get(originalStepTypeName);
    }
    
    /**
     * Linear search by the name a step type ends up with after all upgrades; null entries for
     * dropped step types are skipped, and null is returned when no migration targets that name.
     */
    public PropertyGroupMigration getStepTypePropertyMigration(String newStepTypeName) {
        for (StepTypeMigration migration : stepTypeMigrations.values()) {
            if ((migration != null) && (migration.getTargetName().equals(newStepTypeName))) {
                return migration.getPropertyMigration();
            }
        }
        return null;
    }
    
    /**
     * Migrates each stored value group in place and then validates it, covering the plugin kind's
     * global group types and every step type that is not new. A PropertyMigrationException is
     * rethrown with a message that locates the failing instance and stops the run.
     */
    public void applyToConfiguration(Plugin plugin) throws PersistenceException {
        // Collected locally and assigned to the field only at the end, so a run that throws leaves
        // the field as it was.
        Set<PropertyValueGroup> brokenGroups = new HashSet<PropertyValueGroup>();

        PropertyValueGroupValidator validator = new PropertyValueGroupValidator();
        PropertyValueGroupFactory pvgFactory = getPropertyValueGroupFactory();

        // do the global groups
        if (plugin instanceof IntegrationPlugin) {
            IntegrationPlugin iPlugin = (IntegrationPlugin) plugin;
            PluginPropertyDefinitionGroup pdg = iPlugin.getIntegrationPropertyDefinitionGroup();
            // An integration plugin without an integration definition group has no global groups
            // to migrate.
            if (pdg != null) {
                PropertyGroupMigration propertyMigration = getPropertyGroupMigration("integration");
                PropertyValueGroup[] groups = pvgFactory.restoreAllForPropertyDefinitionGroup(pdg);
                for (PropertyValueGroup group : groups) {
                    try {
                        propertyMigration.applyToPropertyValueGroup(group);
                    }
                    catch (PropertyMigrationException e) {
                        String integrationName = group.getName();
                        String msg = "A problem was encounterd "
                            + "while upgrading the configuration for integration instance %s";
                        throw new PropertyMigrationException(String.format(msg, integrationName), e);
                    }
                    
                    // Validation runs on the migrated values; a group with any error is only
                    // recorded, and the loop carries on with the next group.
                    Map<String, String> errors = validator.validate(group);
                    if (!errors.isEmpty()) {
                        brokenGroups.add(group);
                    }
                }
            }
        }
        else if (plugin instanceof SourceControlPlugin) {
            SourceControlPlugin scPlugin = (SourceControlPlugin) plugin;

            {
                // Repository groups and source-config groups are migrated in two separate passes,
                // each under its own group type, repo and source.
                PluginPropertyDefinitionGroup repoPdg = scPlugin.getRepositoryDefinition();
                PropertyGroupMigration repoPropertyMigration = getPropertyGroupMigration("repo");
                PropertyValueGroup[] repoGroups = pvgFactory.restoreAllForPropertyDefinitionGroup(repoPdg);
                for (PropertyValueGroup group : repoGroups) {
                    try {
                        repoPropertyMigration.applyToPropertyValueGroup(group);
                    }
                    catch (PropertyMigrationException e) {
                        String integrationName = group.getName();
                        String msg = "A problem was encounterd "
                            + "while upgrading the configuration for repository instance %s";
                        throw new PropertyMigrationException(String.format(msg, integrationName), e);
                    }
                    
                    Map<String, String> errors = validator.validate(group);
                    if (!errors.isEmpty()) {
                        brokenGroups.add(group);
                    }
                }
            }

            {
                PluginPropertyDefinitionGroup sourcePdg = scPlugin.getSourceConfigDefinition();
                PropertyGroupMigration sourcePropertyMigration = getPropertyGroupMigration("source");
                PropertyValueGroup[] sourceGroups = pvgFactory.restoreAllForPropertyDefinitionGroup(sourcePdg);
                for (PropertyValueGroup group : sourceGroups) {
                    try {
                        sourcePropertyMigration.applyToPropertyValueGroup(group);
                    }
                    catch (PropertyMigrationException e) {
                        String scName = group.getName();
                        // The group's container is cast to PluginSourceConfig only to build a
                        // location for the error message.
                        PluginSourceConfig sourceConfig = (PluginSourceConfig) group.getContainer();
                        String wfName = "[unknown]";
                        // The workflow name comes from the first build profile that uses this
                        // source config; with no profile it stays [unknown].
                        BuildProfile[] bp = BuildProfileFactory.getInstance().restoreAllForSourceConfig(sourceConfig);
                        if (bp != null && bp.length > 0) {
                            Workflow wf = bp[0].getWorkflow();
                            wfName = wf.getName();
                        }
                        Project proj = sourceConfig.getProject();
                        Folder folder = proj.getFolder();
                        String location = "Folder " + folder.getPath()
                            + " Project " + proj.getName()
                            + " Workflow " + wfName;
                        String msg = "A problem was encounterd "
                            + "while upgrading the configuration for source config instance %s"
                            + " of a workflow in %s";
                        throw new PropertyMigrationException(String.format(
                            msg, scName, location), e);
                    }
                    
                    Map<String, String> errors = validator.validate(group);
                    if (!errors.isEmpty()) {
                        brokenGroups.add(group);
                    }
                }
            }
        }
        else if (plugin instanceof PropertyPlugin) {
            PropertyPlugin scPlugin = (PropertyPlugin) plugin;

            {
                // Only project-level property groups are migrated for a property plugin.
                PluginPropertyDefinitionGroup projectPdg = scPlugin.getProjectPropertyDefinition();
                PropertyGroupMigration projPropertyMigration = getPropertyGroupMigration("project");
                PropertyValueGroup[] projGroups = pvgFactory.restoreAllForPropertyDefinitionGroup(projectPdg);
                for (PropertyValueGroup group : projGroups) {
                    try {
                        projPropertyMigration.applyToPropertyValueGroup(group);
                    }
                    catch (PropertyMigrationException e) {
                        String groupName = group.getName();
                        Project proj = (Project) group.getContainer();
                        Folder folder = proj.getFolder();
                        String location = "Folder " + folder.getPath()
                            + " Project " + proj.getName();
                        String msg = "A problem was encounterd "
                            + "while upgrading the configuration for property group instance %s"
                            + " in %s";
                        throw new PropertyMigrationException(String.format(
                            msg, groupName, location), e);
                    }
                    
                    Map<String, String> errors = validator.validate(group);
                    if (!errors.isEmpty()) {
                        brokenGroups.add(group);
                    }
                }
            }
        }
        
        // do the step types
        for (StepType type : plugin.getStepTypes()) {
            // Step types that report isNew get no migration and no validation, so none of their
            // groups can end up among the broken groups.
            if (type.isNew()) {
                continue;
            }
            
            // Looked up by the step type's current name, which after renames is the target name
            // rather than the original map key.
            PropertyGroupMigration stPropertyMigration =
                getStepTypePropertyMigration(type.getName());
            
            PluginPropertyDefinitionGroup stepPdg = type.getPropertyDefinitionGroup();
            PropertyValueGroup[] stGroups = pvgFactory.restoreAllForPropertyDefinitionGroup(stepPdg);
            for (PropertyValueGroup group : stGroups) {
                try {
                    stPropertyMigration.applyToPropertyValueGroup(group);
                }
                catch (PropertyMigrationException e) {
                    // The container of a step-type group is the step configuration, whose job
                    // supplies the location for the message.
                    StepTypeStepConfig config = (StepTypeStepConfig) group.getContainer();
                    
                    JobConfig jc = config.getJobConfig();
                    String stepName = config.getName();
                    String jcName = jc.getName();
                    String location; 
                    // A library job sits directly in a folder, while a project job sits in a
                    // project inside a folder, so the location text differs.
                    if (jc.isLibraryJobConfig()) {
                        Folder folder = jc.getFolder();
                        location = "Folder " + folder.getPath();
                    }
                    else {
                        Project proj = jc.getProject();
                        Folder folder = proj.getFolder();
                        location = "Folder " + folder.getPath()
                            + " Project " + proj.getName(); 
                    }
                    
                    String msg = "A problem was encounterd "
                        + "while upgrading the configuration for step %s of job %s in %s";
                    throw new PropertyMigrationException(String.format(
                        msg, stepName, jcName, location), e);
                }
                
                Map<String, String> errors = validator.validate(group);
                if (!errors.isEmpty()) {
                    brokenGroups.add(group);
                }
            }
        }
        
        // Reached only after every group has been processed without an exception.
        this.brokenGroups = brokenGroups;
    }

    public Integer getOldPluginVersion() {
        return oldPluginVersion;
    }

    /**
     * Read-only view keyed by original step-type name, holding null values for step types that
     * were dropped.
     */
    public Map<String, StepTypeMigration> getStepTypeMigration() {
        return Collections.unmodifiableMap(this.stepTypeMigrations);
    }

    public Map<String, PropertyGroupMigration> getPropertyGroupMigrations() {
        return Collections.unmodifiableMap(this.propertyGroupMigrations);
    }
    
    /**
     * Maps each broken step-type group to the job owning its step, and several broken steps in one
     * job collapse to one entry. Throws IllegalStateException before applyToConfiguration has run.
     */
    public Set<JobConfig> getBrokenJobs() {
        Set<JobConfig> jobConfigs = new HashSet<JobConfig>();
        for (StepTypeStepConfig step 
                : getBrokenContainers("step-type", StepTypeStepConfig.class)) {
            JobConfig jobConfig = step.getJobConfig();
            jobConfigs.add(jobConfig);
        }
        return Collections.unmodifiableSet(jobConfigs);
    }
    
    /**
     * Returns the broken integration groups themselves rather than their containers.
     */
    public Set<PropertyValueGroup> getBrokenIntegrations() {
        return getBrokenGroupsOfType("integration");
    }
    
    /**
     * Like the two methods below, returns the containers of broken groups of one type.
     */
    public Set<PluginRepository> getBrokenRepos() {
        return getBrokenContainers("repo", PluginRepository.class);
    }
    
    public Set<PluginSourceConfig> getBrokenSourceConfigs() {
        return getBrokenContainers("source", PluginSourceConfig.class);
    }
    
    public Set<Project> getBrokenProjects() {
        return getBrokenContainers("project", Project.class);
    }
    
    /**
     * Each group type starts from the plugin's current property names. Each step type gets a
     * migration keyed by its current name, which is also its first target name.
     */
    void initialPluginDefinition(PluginMigrationXML pluginMigration) {
        for (String groupType : pluginMigration.getPluginGroupTypes()) {
            Set<String> initialNames = pluginMigration.getPluginGroupPropertyTargetNames(groupType);
            PropertyGroupMigration pgMigration = new PropertyGroupMigration(initialNames);
            this.propertyGroupMigrations.put(groupType, pgMigration);
        }
        
        for (String stName : pluginMigration.getStepTypeTargetNames()) {
            StepTypeMigration st = new StepTypeMigration(stName, pluginMigration);
            this.stepTypeMigrations.put(stName, st);
        }
    }

    /**
     * Adds one version's rules to each migration already in the maps; group types that appear only
     * in this migration file are not added.
     */
    void incorporateVersionedUpgrade(PluginMigrationXML pluginMigration) {
        for (Entry<String, PropertyGroupMigration> entry : this.propertyGroupMigrations.entrySet()) {
            String groupType = entry.getKey();
            PropertyGroupMigration migration = entry.getValue();

            // For a group type that the file does not mention, these lookups return empty
            // collections rather than null.
            Set<String> allProps = pluginMigration.getPluginGroupPropertyTargetNames(groupType);
            Map<String, String> renameProps = pluginMigration.getPluginGroupPropertyRenames(groupType);
            Map<String, String> prop2Default = pluginMigration.getPluginGroupPropertyDefaults(groupType);
            migration.addMigration(allProps, renameProps, prop2Default);
        }

        // Setting values while iterating the entry set is allowed because it does not change the
        // map's structure.
        for (Entry<String, StepTypeMigration> entry : this.stepTypeMigrations.entrySet()) {
            StepTypeMigration migration = entry.getValue();
            if (migration == null) {
                continue;
            }

            // Resolves against the name reached by earlier upgrades, so renames chain: A renamed
            // to B in one version and B to C in the next leaves target C under key A.
            String newName = pluginMigration.getNewStepTypeName(migration.getTargetName());
            // A null name means the step type no longer exists in this version; the entry stays
            // with a null value so later versions and lookups skip it.
            if (newName == null) {
                entry.setValue(null);
                continue;
            }
            migration.setTargetName(newName);
            
            // The step type's property rules are looked up under its new name.
            Set<String> allProps = pluginMigration.getStepTypePropertyTargetNames(newName);
            Map<String, String> renameProps = pluginMigration.getStepTypePropertyRenames(newName);
            Map<String, String> prop2Default = pluginMigration.getStepTypePropertyDefaults(newName);
            migration.addPropertyMigration(allProps, renameProps, prop2Default);
        }
    }

    /**
     * For a patch upgrade, each property in the target descriptor becomes a target name with no
     * rename and a null default.
     */
    void incorperatePatchUpdate(Element targetPluginDescriptor) throws XPathExpressionException {
        XPathUtils xpath = new XPathUtils();
        // Binds prefix p to the descriptor's own namespace so that the expressions below match its
        // elements.
        xpath.setNamespacePrefixMap(Collections.singletonMap("p",
            targetPluginDescriptor.getNamespaceURI()));

        for (Entry<String, PropertyGroupMigration> entry : this.propertyGroupMigrations.entrySet()) {
            String grpType = entry.getKey();
            PropertyGroupMigration migration = entry.getValue();

            Set<String> allProps = new HashSet<String>();
            Map<String, String> renameProps = createHashMap();
            Map<String, String> prop2Default = createHashMap();
            
            // The group type is quoted through XPathUtils before it is spliced into the predicate.
            String quotedXPathGroupType = xpath.quotedXPathString(grpType);  
            String groupXPath = "/p:plugin/p:property-group[@type="
                + quotedXPathGroupType + "]";
            Element groupElem = xpath.getXPathElement(targetPluginDescriptor, groupXPath);
            for (Element property : DOMUtils.getChildElementList(groupElem)) {
                // Only child elements whose tag starts with property- count as properties of the
                // group.
                if (property.getTagName().startsWith("property-")) {
                    String name = property.getAttribute("name");
                    allProps.add(name);
                    prop2Default.put(name, null);
                }
            }  
            migration.addMigration(allProps, renameProps, prop2Default);
        }

        for (Entry<String, StepTypeMigration> entry
                : this.stepTypeMigrations.entrySet()) {

            // Step types are found by the original map key, since a patch upgrade does not rename
            // them.
            String stName = entry.getKey();
            StepTypeMigration migration = entry.getValue();
            if (migration == null) {
                continue;
            }

            String quotedXPathSTName = xpath.quotedXPathString(stName);  
            String stepTypeXPath = "/p:plugin/p:step-type[@name="
                + quotedXPathSTName + "]";
            Element stepTypeElem =
                xpath.getXPathElement(targetPluginDescriptor, stepTypeXPath);
            // A step type missing from the target descriptor is marked as dropped with a null
            // value.
            if (stepTypeElem == null) {
                entry.setValue(null);
                continue;
            }

            // Each properties element adds its own property migration, and here every child
            // element counts, with no tag filter as in the group loop above.
            for (Element group : DOMUtils.getChildElementList(stepTypeElem, "properties")) {
                Set<String> allProps = new HashSet<String>();
                Map<String, String> renameProps = createHashMap();
                Map<String, String> prop2Default = createHashMap();

                for (Element property : DOMUtils.getChildElementList(group)) {
                    String name = property.getAttribute("name");
                    allProps.add(name);
                    prop2Default.put(name, null);
                }

                migration.addPropertyMigration(allProps, renameProps, prop2Default);
            }
        }
    }
    
    /**
     * Guards the broken-item queries, which depend on the set that applyToConfiguration stores.
     */
    void assertApplyInvoked() {
        if (this.brokenGroups == null) {
            throw new IllegalStateException(
                "applyToConfiguration() must be called before this");
        }
    }
    
    <T extends PropertyValueGroupHolder> Set<T> getBrokenContainers(
            String propertyGroupType, Class<T> containerType) {
        assertApplyInvoked();
        
        Set<T> containers = createHashSet();
        // Filters broken groups by type and keeps only containers of the requested class; for
        // repo, a group whose container is not a PluginRepository is left out.
        for (PropertyValueGroup pvg : getBrokenGroupsOfType(propertyGroupType)) {
            PropertyValueGroupHolder container = pvg.getContainer();
            if (containerType.isInstance(container)) {
                containers.add(containerType.cast(container)); 
            }
        }
        return Collections.unmodifiableSet(containers);
    }
    
    /**
     * Exact string match on the group's type; each call builds a fresh read-only set.
     */
    Set<PropertyValueGroup> getBrokenGroupsOfType(String propertyGroupType) {
        assertApplyInvoked();
        
        Set<PropertyValueGroup> groups = createHashSet();
        for (PropertyValueGroup pvg : this.brokenGroups) {
            if (pvg.getType().equals(propertyGroupType)) {
                groups.add(pvg);
            }
        }
        return Collections.unmodifiableSet(groups);
    }
    
    /**
     * Package-private and not final, so a subclass can replace the factory that
     * applyToConfiguration restores groups from.
     */
    PropertyValueGroupFactory getPropertyValueGroupFactory() {
        return PropertyValueGroupFactory.getInstance();
    }

    <K, V> Map<K, V> createHashMap() {
        return new HashMap<K, V>();
    }

    <E> Set<E> createHashSet() {
        return new HashSet<E>();
    }

    <E> E getLast(List<E> list) {
        // Returns null for an empty list instead of throwing.
        return (list.isEmpty() ? null : list.get(list.size() - 1));
    }
}
