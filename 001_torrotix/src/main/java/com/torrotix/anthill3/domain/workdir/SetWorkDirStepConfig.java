package com.torrotix.anthill3.domain.workdir;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.workdir.SetWorkDirStep;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

/**
 * The handle and the two flags are the annotated fields. The script object itself is transient and
 * is rebuilt from the handle.
 */
@XMLSerializableElement(name = "step-config")
public class SetWorkDirStepConfig extends StepConfig implements WithWorkDirScript {
    
    private static final long serialVersionUID = 6970320446428379175L;
    
    /**
     * Cache of the dereferenced script. It is transient, so after deserialization it is null until
     * getWorkDirScript reloads it from workDirConfigHandle.
     */
    private transient WorkDirScript workDirConfig = null;
    @XMLBasicElement(name = "work-dir-config", hasSuperfluousContainer = true)
    protected Handle workDirConfigHandle = null;
    
    @XMLBasicElement(name = "clean-work-dir")
    private boolean cleanWorkDir = false;
    
    @XMLBasicElement(name = "release-prior-locks")
    private boolean releasePriorLocks = false;
    
    /** 
     * Default constructor.
     */
    public SetWorkDirStepConfig() {
        super(null);
    }

    /**
     * Constructor. 
     * @param isNew - boolean isNew.
     */
    protected SetWorkDirStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * Set the WorkDirScript.
     * 
     * @param workDirConfig The WorkDirScript to set.
     */
    public void setWorkDirScript(WorkDirScript workDirConfig) {        
        // Change is detected through Handle.equals, not object identity. An instance whose handle
        // equals the current one leaves both the cached script and the dirty flag untouched.
        Handle newHandle = workDirConfig == null ? null : new Handle(workDirConfig);
        
        if (!(this.workDirConfigHandle == null ? newHandle == null : this.workDirConfigHandle.equals(newHandle))) {
            setDirty();
            
            this.workDirConfig = workDirConfig;
            this.workDirConfigHandle = newHandle;
        }
    }
    
    /**
     * Get the WorkDirScript attached to this step configuration.
     * 
     * @return The WorkDirScript for this step configuration, <code>null</code> 
     * if no WorkDirScript is attached.
     */
    public WorkDirScript getWorkDirScript() {
        // The handle is dereferenced only when no script is cached, such as on first access after
        // deserialization.
        if (workDirConfig == null && workDirConfigHandle != null) {    
            workDirConfig = (WorkDirScript) workDirConfigHandle.dereference();
        }
        
        return workDirConfig;
    }
    
    /**
     * Set the cleanup the work directory option.
     * 
     * @param cleanWorkDir The setting of the cleanup the working directory option.
     */
    public void setCleanWorkDir(boolean cleanWorkDir) {
        // The config is marked dirty only on an actual change. Setting the same value again leaves
        // it clean.
        if (this.cleanWorkDir != cleanWorkDir) {
            setDirty();

            this.cleanWorkDir = cleanWorkDir;
        }
    }

    /**
     * Get the setting of the cleanup the work directory option.
     * 
     * @return The setting of the cleanup the working directory option.
     */
    public boolean getCleanWorkDir() {
        return cleanWorkDir;
    }
    
    /**
     * @return whether this step should release all of the original step's locks first
     */
    public boolean isReleasingPriorLocks() {
        return releasePriorLocks;
    }

    /**
     * Set if this step should release all of the original step's locks first
     * @param releasePriorLocks if this step should release all of the original step's locks first
     */
    public void setReleasingPriorLocks(boolean releasePriorLocks) {
        if (releasePriorLocks != this.releasePriorLocks) {
            setDirty();

            this.releasePriorLocks = releasePriorLocks;
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Step buildStep() {
        SetWorkDirStep step = new SetWorkDirStep(this);
        
        super.copyCommonStepAttributes(step);

        return step;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // Falls back to "Set Work Dir" when no name is set.
        return super.getName() != null ? super.getName() : "Set Work Dir";
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public StepConfig duplicate() {
        SetWorkDirStepConfig copy = new SetWorkDirStepConfig();
        
        super.duplicateCommonAttributes(copy);
        
        // Uses the getter, not the handle field, so the script is loaded before it is handed over.
        // The copy shares the same WorkDirScript object; a null script leaves the copy's handle
        // null.
        copy.setWorkDirScript(getWorkDirScript());
        copy.setCleanWorkDir(getCleanWorkDir());
        copy.setReleasingPriorLocks(isReleasingPriorLocks());
        
        return copy;
     }
}
