/*
 * Abstract persistent template that carries a name and a description and builds project-specific
 * stamping strategies through createStampingStrategy.
 */
package com.torrotix.anthill3.domain.stamp;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.project.Project;

public abstract class StampingStrategyTemplate extends AbstractPersistent {
    private static final long serialVersionUID = 5618027409096745491L;
    private String name = null;
    private String description = null;

    public StampingStrategyTemplate(String inName) {
        super();
        setName(inName);
    }

    public StampingStrategyTemplate(boolean inIsNew) {
        super(inIsNew);
    }

    /**
     * Passing true marks the template as new, which matches what the base class receives from the
     * other constructors that pass a flag.
     */
    public StampingStrategyTemplate() {
        super(true);
    }

    public void setName(String inName) {
        setDirty();
        name = inName;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String inDescription) {
    	setDirty();
        description = inDescription;
    }

    public String getDescription() {
        return description;
    }

    public void delete() {
        super.delete();
    }

    /**
     * Each subclass decides which concrete strategy it returns for the given project and name.
     */
    abstract public StampingStrategy createStampingStrategy(Project inProject, String name);
}
