package com.torrotix.anthill3.domain.stamp.scripted;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.stamp.StampingStrategy;
import com.torrotix.scripting.ScriptMetaData;

/**
 * ScriptedStampingStrategy represents an instance of a scripted stamping strategy
 */
public class ScriptedStampingStrategy
    extends StampingStrategy {
    
    private static final long serialVersionUID = 5618027409096745491L;
    
    
    /**
     * Constructor for stamping a strategy
     * @param project
     * @param template
     * @param name
     */
    protected ScriptedStampingStrategy(Project project,
                                ScriptedStampingStrategyTemplate template,
                                String name) {
        
        super(project, name);
        // The handle lets getTemplate restore the template whenever the object reference is null.
        this.template = template;
        this.templateHandle = new Handle(template);
    }
    
    
    /**
     * Constructor
     * @param isNew
     */
    public ScriptedStampingStrategy(boolean isNew) {
        super(isNew);
    }
    
    
    /**
     * Constructor
     */
    public ScriptedStampingStrategy() {
        super();
    }
    
    
    /**
     * @return the ScriptMetaData script meta data
     */
    public ScriptMetaData getScriptMetaData() {
        // Throws NullPointerException when getTemplate returns null, as it does for a strategy
        // made with the boolean or no-arg constructor and no template set.
        return getTemplate().getScriptMetaData();
    }
    
    
    /**
     * @return the ScriptedStampingStrategyTemplate 'template'
     */
    public ScriptedStampingStrategyTemplate getTemplate() {
        // Dereferences the handle on first access and caches the result in template, so later
        // calls skip the lookup.
        if (template == null && templateHandle != null) {
            template = (ScriptedStampingStrategyTemplate) templateHandle.dereference();
        }
        return (ScriptedStampingStrategyTemplate) template;
    }

    
    /**
     * @return the handle of the template
     */
    protected Handle getTemplateHandle() {
        return templateHandle;
    }

    
    /**
     * 
     * @see com.torrotix.anthill3.domain.stamp.StampingStrategy#duplicate()
     */
    @Override
    public StampingStrategy duplicate() {
        final ScriptedStampingStrategy dupe = new ScriptedStampingStrategy();
        super.copyCommonAttributes(dupe);
        return dupe;
    }
    
}
