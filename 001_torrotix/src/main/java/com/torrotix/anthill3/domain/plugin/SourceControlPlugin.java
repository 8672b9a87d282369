/*
 * Gives a source control plugin direct access to its "repo" and "source" property definition
 * groups. It also gives access to its step types for changelog quiet period, populate, cleanup,
 * changelog and label. Each group lookup returns the first inherited group whose type string
 * matches, or null. Each step type lookup goes through getStepType, which returns the first step
 * type whose StepTypeType equals the requested one, or null.
 */
package com.torrotix.anthill3.domain.plugin;

public class SourceControlPlugin extends Plugin {

    private static final long serialVersionUID = 1L;
    
    public static final String SOURCE_PROPERTY_GROUP_TYPE = "source";
    public static final String REPOSITORY_PROPERTY_GROUP_TYPE = "repo";
    public static final String REPOSITORY_TRIGGER_PROPERTY_NAME = "trigger";
    
    public SourceControlPlugin() {
        super();
    }

    /**
     * Used by <code>Persistent</code>
     */
    protected SourceControlPlugin(boolean isNew) {
        super(isNew);
    }

    public PluginPropertyDefinitionGroup getRepositoryDefinition() {
        for (PluginPropertyDefinitionGroup group 
                    : getPropertyDefinitionGroups()) {
            if (REPOSITORY_PROPERTY_GROUP_TYPE.equals(
                    group.getGroupType())) {
                return group;
            }
        }
        
        return null;
    }
    
    /**
     * Throws NullPointerException if the plugin has no "repo" group, since getRepositoryDefinition
     * then returns null.
     */
    public PluginPropertyDefinition[] getRepositoryPropertyDefinitions() {
        return getRepositoryDefinition().getPropertyDefinitions();
    }   
    
    public PluginPropertyDefinitionGroup getSourceConfigDefinition() {
        for (PluginPropertyDefinitionGroup group : getPropertyDefinitionGroups()) {
            if (SOURCE_PROPERTY_GROUP_TYPE.equals(group.getGroupType())) {
                return group;
            }
        }
        
        return null;
    }
    
    /**
     * Throws NullPointerException if the plugin has no "source" group, since
     * getSourceConfigDefinition then returns null.
     */
    public PluginPropertyDefinition[] getSourceConfigPropertyDefinitions() {
        return getSourceConfigDefinition().getPropertyDefinitions();
    }

    /**
     * When several step types share a type, the iteration order of getStepTypes decides which one
     * wins. The requested type must not be null, because equals is called on it.
     */
    protected StepType getStepType(StepTypeType type) {
        for (StepType stepType : getStepTypes()) {
            if (type.equals(stepType.getType())) {
                return stepType;
            }
        }
        
        return null;
    }    
    
    public StepType getChangelogQuietPeriodStepType() {
        return getStepType(StepTypeType.SCM_CHANGELOG_QUIETPERIOD);
    }
    
    public StepType getPopulateStepType() {
        return getStepType(StepTypeType.SCM_POPULATE);
    }
    
    public StepType getCleanupStepType() {
        return getStepType(StepTypeType.SCM_CLEANUP);
    }
    
    public StepType getChangelogStepType() {
        return getStepType(StepTypeType.SCM_CHANGELOG);
    }
    
    public StepType getLabelStepType() {
        return getStepType(StepTypeType.SCM_LABEL);
    }
}
