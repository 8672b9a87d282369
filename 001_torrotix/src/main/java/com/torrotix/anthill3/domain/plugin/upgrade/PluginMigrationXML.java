/*
 * Holds one set of upgrade rules for property group types and step types: renames from old name to
 * new, and defaults whose key sets also serve as the target property names. One constructor parses
 * an upgrade element carrying a to-version attribute. The other describes a plugin as it stands,
 * with no renames and null defaults, and PluginMigrationStrategy uses it as its starting point.
 * Lookups for unknown group or step types return empty read-only maps instead of null, and
 * getNewStepTypeName tells whether a step type is renamed, kept or dropped.
 */
package com.torrotix.anthill3.domain.plugin.upgrade;

import com.torrotix.anthill3.domain.plugin.Plugin;
import com.torrotix.anthill3.domain.plugin.PluginPropertyDefinition;
import com.torrotix.anthill3.domain.plugin.PluginPropertyDefinitionGroup;
import com.torrotix.anthill3.domain.plugin.StepType;
import com.torrotix.commons.xml.DOMUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 *  A collection of migration instructions
 */
public class PluginMigrationXML {

    /**
     * Maps property group types to maps of (old property name, new property name).
     */
    private final Map<String, Map<String, String>> pluginPropertyRenames =
        createHashMap();

    /**
     * Maps property group types to maps of (property name, default value).
     */
    private final Map<String, Map<String, String>> pluginPropertyGroupPropertyDefaults =
        createHashMap();
    
    /**
     * A set of current names for step types.  This <b>includes</b> new names.
     */
    private final Set<String> stepTypeTargetNames = createHashSet();

    /**
     * Maps old step-type names to new ones.
     */
    private final Map<String, String> stepTypeRenames = createHashMap();

    /**
     * Maps step type names to maps of (old property name, new property name).
     */
    private final Map<String, Map<String, String>> stepTypePropertyMigrations =
        createHashMap();

    /**
     * Maps step type names to maps of (property name, default value).
     */
    private final Map<String, Map<String, String>> stepTypePropertyDefaults =
        createHashMap();

    /**
     * The version these rules lead to; for the plugin constructor it is the plugin's current
     * version.
     */
    private final int toVersion;
    
    /**
     * Reads property-group children with their property entries, then step-type children, each of
     * which must contain a properties element or a RuntimeException is thrown.
     */
    public PluginMigrationXML(Element pluginDefinition) {
        // The to-version attribute must parse as an integer, otherwise Integer.valueOf throws
        // NumberFormatException.
        this.toVersion = Integer.valueOf(pluginDefinition.getAttribute("to-version"));

        // A repeated type attribute replaces the maps stored for the earlier group of that type.
        for (Element propsElement : DOMUtils.getChildElementList(pluginDefinition, "property-group")) {
            String groupType = propsElement.getAttribute("type");

            List<Element> propElements = DOMUtils.getChildElementList(propsElement, "property");

            Map<String, String> propRenames = createHashMap();
            Map<String, String> propDefaults = createHashMap();

            readMigrationAttributes(propElements, propRenames, propDefaults);

            this.pluginPropertyRenames.put(groupType, propRenames);
            this.pluginPropertyGroupPropertyDefaults.put(groupType, propDefaults);
        }

        List<Element> stepTypes = DOMUtils.getChildElementList(pluginDefinition, "step-type");
        
        // Renames go straight into stepTypeRenames, and the keys of the defaults map give every
        // step type name in this version, renamed ones included; the default values themselves are
        // discarded.
        Map<String, String> stNonRenames = createHashMap();
        readMigrationAttributes(stepTypes, this.stepTypeRenames, stNonRenames);
        this.stepTypeTargetNames.addAll(stNonRenames.keySet());

        for (Element stElement : stepTypes) {
            String stname = stElement.getAttribute("name");

            // Only the first properties element of a step type is read.
            Element propsElement = DOMUtils.getFirstChild(stElement, "properties");
            if (propsElement == null) {
                throw new RuntimeException("A 'properties' element is required in a " +
                        "'step-type' element of the upgrade XML.");
            }

            List<Element> propElements = DOMUtils.getChildElementList(propsElement, "property");

            Map<String, String> propRenames = createHashMap();
            Map<String, String> propDefaults = createHashMap();

            readMigrationAttributes(propElements, propRenames, propDefaults);

            // Keyed by the step type's new name, which is the name getNewStepTypeName returns.
            this.stepTypePropertyMigrations.put(stname, propRenames);
            this.stepTypePropertyDefaults.put(stname, propDefaults);
        }
    }

    /**
     * Every property becomes a target name with a null default and no rename, so applying these
     * rules changes no names.
     */
    public PluginMigrationXML(Plugin plugin) {
        this.toVersion = plugin.getPluginVersion();

        for (PluginPropertyDefinitionGroup group: plugin.getPropertyDefinitionGroupArray()) {
            String groupType = group.getGroupType();

            // The step-type group type is skipped here because step types are gathered separately
            // from getStepTypes below.
            if (!"step-type".equals(groupType)) {
                Map<String, String> propRenames = createHashMap();
                Map<String, String> propDefaults = createHashMap();

                for (PluginPropertyDefinition propDef : group.getPropertyDefinitions()) {
                    propDefaults.put(propDef.getName(), null);
                }

                this.pluginPropertyRenames.put(groupType, propRenames);
                this.pluginPropertyGroupPropertyDefaults.put(groupType, propDefaults);
            }
        }

        for (StepType stepType : plugin.getStepTypes()) {
            this.stepTypeTargetNames.add(stepType.getName());

            Map<String, String> propRenames = createHashMap();
            Map<String, String> propDefaults = createHashMap();

            for (PluginPropertyDefinition propDef : stepType.getPropertyDefinitions()) {
                propDefaults.put(propDef.getName(), null);
            }

            this.stepTypePropertyMigrations.put(stepType.getName(), propRenames);
            this.stepTypePropertyDefaults.put(stepType.getName(), propDefaults);
        }
    }

    /**
     * Each element maps old to name when an old attribute exists and maps name to its default, or
     * to null when absent; for example name b, old a, default 1 gives the rename a to b and the
     * default b to 1.
     */
    private void readMigrationAttributes(List<Element> elements,
            Map<String, String> renames, Map<String, String> defaults) {

        for (Element element : elements) {
            String currentName = element.getAttribute("name");
            String oldName = (element.hasAttribute("old")
                ? element.getAttribute("old") : null);
            String defaultValue = (element.hasAttribute("default")
                ? element.getAttribute("default") : null);

            if (oldName != null) {
                renames.put(oldName, currentName);
            }

            defaults.put(currentName, defaultValue);
        }
    }

    
    public int getToVersion() {
        return this.toVersion;
    }
    
    public Set<String> getPluginGroupTypes() {
        return Collections.unmodifiableSet(this.pluginPropertyGroupPropertyDefaults.keySet());
    }
    
    /**
     * The key set of the defaults map, so a property listed without a default is still a target
     * name.
     */
    public Set<String> getPluginGroupPropertyTargetNames(String groupType) {
        return getPluginGroupPropertyDefaults(groupType).keySet();
    }

    public Map<String, String> getPluginGroupPropertyDefaults(String groupType) {
        Map<String, String> map = this.pluginPropertyGroupPropertyDefaults.get(groupType);
        // An unknown group type yields an empty map rather than null, so callers need no null
        // check.
        if (map == null) {
            map = createHashMap();
        }
        return Collections.unmodifiableMap(map);
    }
    
    public Map<String, String> getPluginGroupPropertyRenames(String groupType) {
        Map<String, String> map = this.pluginPropertyRenames.get(groupType);
        if (map == null) {
            map = createHashMap();
        }
        return Collections.unmodifiableMap(map);
    }

    public Set<String> getStepTypeTargetNames() {
        return Collections.unmodifiableSet(this.stepTypeTargetNames);
    }
    
    public Map<String, String> getStepTypeRenames() {
        return Collections.unmodifiableMap(this.stepTypeRenames);
    }
    
    public Set<String> getStepTypePropertyTargetNames(String stepTypeName) {
        return getStepTypePropertyDefaults(stepTypeName).keySet();
    }

    public Map<String, String> getStepTypePropertyDefaults(String stepTypeName) {
        Map<String, String> map = this.stepTypePropertyDefaults.get(stepTypeName);
        if (map == null) {
            map = createHashMap();
        }
        return Collections.unmodifiableMap(map);
    }
    
    public Map<String, String> getStepTypePropertyRenames(String stepTypeName) {
        Map<String, String> map = this.stepTypePropertyMigrations.get(stepTypeName);
        if (map == null) {
            map = createHashMap();
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Renames are checked first, then whether the name still exists. With a step type named B
     * whose old name is A, input A gives B and input B gives B. A name listed nowhere gives null,
     * meaning the step type was dropped.
     */
    public String getNewStepTypeName(String previousStepTypeName) {
        String newStepTypeName = this.stepTypeRenames.get(previousStepTypeName);
        if (newStepTypeName != null) {
            return newStepTypeName;
        }
        
        if (getStepTypeTargetNames().contains(previousStepTypeName)) {
            return previousStepTypeName;
        }
        else {
            return null;
        }
    }
    

    <V> Set<V> createHashSet() {
        return new HashSet<V>();
    }

    <K, V> Map<K, V> createHashMap() {
        return new HashMap<K, V>();
    }
}
