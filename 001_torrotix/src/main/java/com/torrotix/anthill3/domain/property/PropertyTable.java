package com.torrotix.anthill3.domain.property;

import com.torrotix.anthill3.domain.environmentgroup.EnvironmentGroup;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.envprops.ProjectEnvironmentProperty;
import com.torrotix.anthill3.domain.project.prop.ProjectProperty;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.runtime.scripting.helpers.ServerSettingsLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class to hold and organize properties for easy checking
 */
public class PropertyTable{
    
    /**
     * A private container class that keeps track of a set of properties that could be available 
     * to our task
     */
    private class PropertySet{
        /**
         * One slot per source for a single name; the two maps are keyed by environment so each
         * server group holds its own value.
         */
        IProperty projectProperty;
        IProperty systemProperty;
        Map<ServerGroup, IProperty> env2EnvProp;
        Map<ServerGroup, IProperty> env2Prop;
        
        public PropertySet(){
            projectProperty = null;
            systemProperty = null;
            env2Prop = new HashMap<ServerGroup, IProperty>();
            env2EnvProp = new HashMap<ServerGroup, IProperty>();
        }
        
        public void setProjectProperty(IProperty property){
            projectProperty = property;
        }
        
        public void setSystemProperty(IProperty property){
            systemProperty = property;
        }
        
        /**
         * Always returns all four keys; a source with no property of this name maps to null.
         */
        public Map<String, IProperty> getName2Prop(ServerGroup environment){
            Map<String, IProperty> result = new HashMap<String, IProperty>();
            result.put("project", projectProperty);
            result.put("system", systemProperty);
            result.put("environment", env2EnvProp.get(environment));
            result.put("project-environment", env2Prop.get(environment));
            
            return result;
        }
        
        /**
         * One map per environment that has a project-environment property; environments holding
         * only an environment property are not listed.
         */
        public List<Map<String, IProperty>> getAll(){
            List<Map<String, IProperty>> result = new ArrayList<Map<String, IProperty>>();
            for(ServerGroup env : env2Prop.keySet()){
                result.add(getName2Prop(env));
            }
            return result;
        }
        
        public IProperty getEnvironmentProp(ServerGroup environment){
            return env2EnvProp.get(environment);
        }

        public IProperty getProjectEnvironmentProp(ServerGroup environment){
            return env2Prop.get(environment);
        }
        
        public void addEnvironmentProp(ServerGroup environment, IProperty envProp){
            env2EnvProp.put(environment, envProp);
        }
        
        public void addProjectEnvironmentProp(ServerGroup environment, IProperty projectEnvProp){
            env2Prop.put(environment, projectEnvProp);
        }
        
    }

    
    /**
     * A private structure to hold a default set of properties for a project and environment
     */
    Map<String, PropertySet> name2Props;
    /**
     * Filled only from project and project-environment properties; system and environment
     * properties have no entry.
     */
    Map<IProperty, Boolean> property2IsPassToBuilders;
    
    /**
     * A simple constructor that loads up a table of all the properties on the system for easy checkj
     * @param project the project whose properties are loaded
     * @throws PersistenceException when failure loading objects from Anthill
     */
    public PropertyTable(Project project) throws PersistenceException{
        // Sources load into separate slots, so no source overrides another; within one source a
        // repeated name keeps the last one read.
        name2Props = new HashMap<String, PropertySet>();
        property2IsPassToBuilders = new HashMap<IProperty, Boolean>();
        
        List<ProjectProperty> projectProperties = new ArrayList<ProjectProperty>();
        
        projectProperties.addAll(project.getPropertyList());
        
        for(ProjectProperty prop: projectProperties){
            String name = prop.getName();
            // Nameless properties are skipped, since the table is keyed by name.
            if(name != null){
                PropertySet propSet = name2Props.get(name);
                
                if(propSet == null){
                    propSet = new PropertySet();
                    name2Props.put(name, propSet);
                }
                
                propSet.setProjectProperty(prop);
                property2IsPassToBuilders.put(prop, prop.isPassToBuilders());
            }
        }
        
        List<IProperty> serverProps = new ArrayList<IProperty>();
        // System properties come from the current server settings, not from the project.
        serverProps.addAll(ServerSettingsLookup.getCurrent().getPropertyList());
        
        for(IProperty prop : serverProps){
            String name = prop.getName();
            
            if(name != null){
                PropertySet propSet = name2Props.get(name);
                
                if(propSet == null){
                    propSet = new PropertySet();
                    name2Props.put(name, propSet);
                }
                
                propSet.setSystemProperty(prop);
            }
        }
            
        EnvironmentGroup envGroup = project.getEnvironmentGroup();
        // A project without an environment group gets no environment or project-environment
        // entries.
        if (envGroup != null) {
            ServerGroup[] serverGroups = envGroup.getServerGroupArray();
            for(ServerGroup serverGroup : serverGroups){
                for(ProjectEnvironmentProperty envProp :
                        serverGroup.getEnvironmentPropertiesForProject(project)) {
                    String name = envProp.getName();
                    if(name != null){
                        PropertySet propSet = name2Props.get(name);
                        
                        if(propSet == null){
                            propSet = new PropertySet();
                            name2Props.put(name, propSet);
                        }
                        
                        propSet.addProjectEnvironmentProp(serverGroup, envProp);
                        property2IsPassToBuilders.put(envProp, envProp.isPassToBuilders());
                    }
                }
                
                // Environment properties are stored as Property copies built by toProperty, so
                // secure ones hold the mask rather than their value.
                Map<String, PropertyInformation> envPropMap = serverGroup.getPropertyMap();
                for(String name : envPropMap.keySet()){
                    PropertyInformation propertyInformation = envPropMap.get(name);
                    Property environmentProperty = Property.toProperty(name, propertyInformation);
                    PropertySet propSet = name2Props.get(name);
                    
                    if(propSet == null){
                        propSet = new PropertySet();
                        name2Props.put(name, propSet);
                    }
                    
                    propSet.addEnvironmentProp(serverGroup, environmentProperty);
                }
            }
        }
    }
    
    /**
     * Get the Origin to Property Map
     * @param name the name of the property we are interested in
     * @param environment the environment we are interested in
     * @return return the origin to property map
     */
    public Map<String, IProperty> getOrigin2Property(String name, ServerGroup environment){
        // The name must be one of getPropNames(); for any other name there is no set to read from.
        PropertySet propSet = name2Props.get(name);
        
        return propSet.getName2Prop(environment);
    }
    
    /**
     * Get all of the origin to property maps
     * @return a list of origin to property maps, one for each property
     */
    public List<Map<String, IProperty>> getAll(){
        List<Map<String, IProperty>> result = new ArrayList<Map<String, IProperty>>();
        // Concatenates every name's per-environment maps, so a name with no project-environment
        // property contributes nothing.
        for(String name : name2Props.keySet()){
            result.addAll(name2Props.get(name).getAll());
        }
        
        return result;
    }
    
    /**
     * Get the map of name to project-environment property
     * @param environment the environment to check against
     * @return a map of property names to project-environment level properties
     */
    public Map<String, IProperty> getName2ProjectEnvProp(ServerGroup environment){
        Map<String, IProperty> result = new HashMap<String, IProperty>();
        // Every known name becomes a key, with null where this environment has no
        // project-environment property.
        for(String name : name2Props.keySet()){
            result.put(name, name2Props.get(name).getProjectEnvironmentProp(environment));
        }
        return result;
    }
    
    /**
     * Get the map of name to environment property
     * @param environment the environment to check against
     * @return a map of property names to environment level properties
     */
    public Map<String, IProperty> getName2EnvProp(ServerGroup environment){
        Map<String, IProperty> result = new HashMap<String, IProperty>();
        for(String name : name2Props.keySet()){
            result.put(name, name2Props.get(name).getEnvironmentProp(environment));
        }
        return result;
    }
    
    /**
     * 
     * @return the names of the properties we have
     */
    public Set<String> getPropNames(){
        // Returns the live key set, so removing from it removes properties from the table.
        return name2Props.keySet();
    }
    
    /**
     * 
     * @return out property to passable map
     */
    public Map<IProperty, Boolean> getProp2Passable(){
        // Returns the live map, not a copy; changes to it affect isPassToBuilders.
        return property2IsPassToBuilders;
    }
    
    /**
     * Check to see if the property is to be passed to the build process
     * @param property the property to check
     * @return if the property should be passed to the build process
     */
    public boolean isPassToBuilders(IProperty property){
        // Only properties recorded at construction have an entry; for any other the lookup is null
        // and unboxing it throws NullPointerException.
        return property2IsPassToBuilders.get(property);
    }

}
